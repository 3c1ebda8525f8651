/*
 * Runnable that performs one action chosen by kind when run. Kind 0 passes value to the sender's
 * dispatcher as state 2. Kind 1 turns value into a version event. Other kinds send a
 * SystemChrome.systemUIChange call over the platform channel with an argument that depends on the
 * 4 bit of value.
 */
package protocol;

import app.ble.BleOtaController;

import binding.Holder;

import io.flutter.plugin.platform.PlatformPlugin;

import java.util.Arrays;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import plugin.bridge.PluginDispatcher;

import plugin.bridge.ProtocolSender;

/**
 * Kinds 0 and 1 need a ProtocolSender target. Any other kind needs a PlatformPlugin target, and value is read
 * as flags.
 */
public final class Dispatcher implements Runnable {
    public final Object target;
    public final int value;
    public final int kind;

    public Dispatcher(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ProtocolSender) this.target).dispatcher.onUpdateState(2, this.value);
                break;

            case 1:
                ProtocolSender sender = (ProtocolSender) this.target;
                Holder holder = (Holder) sender.dispatcher.first;

                // No version event is sent while the dispatcher's first holder is null.
                if (holder != null) {
                    BleOtaController controller = (BleOtaController) holder.target;

                    // Four 4-bit parts of the low 16 bits, highest first
                    String display = ((this.value & 0xF000) >> 12) + "." + ((this.value & 0xF00) >> 8) + "." + ((this.value & 0xF0) >> 4) + "." + (this.value & 0xF);

                    // For example, value 0x1203 gives the display 1.2.0.3. The raw value is sent
                    // alongside, so bits above the low 16 appear only in value, not in display.
                    controller.sendEvent("device_info", MapsKt.mapOf(new Pair<>("type", "version"), new Pair<>("value", this.value), new Pair<>("display", display)));
                }

                return;

            default:
                PlatformPlugin platformPlugin = (PlatformPlugin) this.target;
                Holder channel = platformPlugin.platformChannel.channel;
                // With the 4 bit clear the call passes true, and with it set it passes false. For
                // example, value 6 has 6 & 4 = 4, so it sends false.
                if ((this.value & 4) == 0) {
                    ((PluginDispatcher) channel.target).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(true), null);
                } else {
                    ((PluginDispatcher) channel.target).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(false), null);
                }
        }
    }
}
