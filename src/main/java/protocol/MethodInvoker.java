/*
 * Runnable that makes a single onUpdateState call on its PluginDispatcher, with both arguments
 * fixed by kind. Kinds 0 to 4 each have their own pair, and any other kind sends 4, 0. Kind 2
 * picks 6 or 5 from the enabled flag of the ProtocolSender held in owner.third.
 */
package protocol;

import plugin.bridge.PluginDispatcher;

import plugin.bridge.ProtocolSender;

/**
 * Each kind maps to one fixed onUpdateState call. Kind 2 reads the sender's config when run, not
 * when constructed.
 */
public final class MethodInvoker implements Runnable {
    public final int kind;
    public final PluginDispatcher owner;

    public MethodInvoker(PluginDispatcher owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.onUpdateState(3, 0);
                return;

            case 1:
                this.owner.onUpdateState(1, 0);
                return;

            case 2:
                if (((ProtocolSender) this.owner.third).config.enabled) {
                    this.owner.onUpdateState(6, 0);
                } else {
                    this.owner.onUpdateState(5, 0);
                }
                return;

            case 3:
                // The only kind that passes a nonzero second argument.
                this.owner.onUpdateState(7, 4100);
                return;

            case 4:
                this.owner.onUpdateState(0, 0);
                return;

            default:
                this.owner.onUpdateState(4, 0);
        }
    }
}
