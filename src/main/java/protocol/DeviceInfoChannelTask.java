package protocol;

import app.ble.BleOtaController;

import binding.Holder;

import maps.MapUtils;

import plugin.bridge.ProtocolSender;

import tuples.KeyValuePair;

public final class DeviceInfoChannelTask implements Runnable {
    public final ProtocolSender owner;
    public final boolean enabled;

    public DeviceInfoChannelTask(ProtocolSender owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // With no bound holder, the event is dropped without notice.
        Holder holder = (Holder) this.owner.dispatcher.first;

        if (holder != null) {
            ((BleOtaController) holder.target).sendEvent("device_info", MapUtils.mapOf(new KeyValuePair("type", "channel"), new KeyValuePair("value", (Object) (this.enabled ? "left" : "right"))));
        }
    }
}
