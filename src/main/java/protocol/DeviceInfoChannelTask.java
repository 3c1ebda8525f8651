/*
 * When run, sends a device_info event of type channel to the BleOtaController held by the owner's
 * dispatcher, with value left when enabled is true and right otherwise. Nothing is sent while the
 * dispatcher's first holder is null.
 */
package protocol;

import app.ble.BleOtaController;

import binding.Holder;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import plugin.bridge.ProtocolSender;

public final class DeviceInfoChannelTask implements Runnable {
    public final ProtocolSender owner;
    public final boolean enabled;

    public DeviceInfoChannelTask(ProtocolSender owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        Holder holder = (Holder) this.owner.dispatcher.first;

        if (holder != null) {
            ((BleOtaController) holder.target).sendEvent("device_info", MapsKt.mapOf(new Pair<>("type", "channel"), new Pair<>("value", this.enabled ? "left" : "right")));
        }
    }
}
