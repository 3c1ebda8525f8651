package plugin.bridge;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import app.ble.BleOtaController;

import binding.Holder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import protocol.CommandBuilder;
import protocol.DeviceInfoChannelTask;
import protocol.Dispatcher;
import protocol.MethodInvoker;
import protocol.PacketReader;
import protocol.ResponseStatus;
import protocol.ResponseTask;

import util.Delegate;

/**
 * The OTA manager of one session (PluginDispatcher's third): frames go to the headset through the
 * session's BleOtaController, replies come back through PluginDispatcher.handleNotification.
 */
public final class ProtocolSender {
    /** How long awaitResponse waits for the headset before TIMEOUT_RECEIVE_RESPONSE. */
    static final long RESPONSE_TIMEOUT_MS = 5000L;

    public static final class Config {
        /** Set: the device reports "wait_finish" instead of "success" when it is done. */
        public boolean enabled;
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PluginDispatcher dispatcher;
    public final CommandBuilder commandBuilder = new CommandBuilder();
    public final Config config = new Config();
    public PacketReader reader;

    public boolean inProgress;
    public boolean canResume;
    public boolean awaitingFinish;
    public boolean infoLoaded;
    public boolean querySent;
    public boolean finished;
    public boolean awaitingResponse;
    // Boxed: null until the device reports them.
    public Boolean tws;
    public Boolean twsConnected;

    private final ResponseTask timeoutTask = new ResponseTask(this, 1);

    public ProtocolSender(PluginDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void prepare(byte[] bytes) {
        reader = new PacketReader(new Delegate(0, bytes));
        reader.dataLength = bytes.length;
        inProgress = canResume = awaitingFinish = infoLoaded = querySent = finished = false;
    }

    /** Asks the device where to start; its 0x91 type-1 reply triggers the MD5 check. */
    public void begin() {
        send(new byte[] {(byte) 0x91, commandBuilder.sequence++, 1, 0});
        awaitResponse();
    }

    public void complete() {
        finished = true;
        inProgress = false;
    }

    /** Posted to the main looper, where the controller's GATT calls belong. */
    public void send(byte[] frame) {
        handler.post(() -> {
            BleOtaController controller = (BleOtaController) ((Holder) dispatcher.first).target;
            BluetoothGattCharacteristic characteristic = controller.getWriteCharacteristic();
            // A disconnect clears both while the session may still have work queued.
            if (characteristic == null || controller.getGatt() == null) {
                return;
            }
            boolean noResponse = controller.getPreferWriteNoResponse();
            characteristic.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            controller.setOtaBytes(frame);
            controller.writeChunk(characteristic, controller.getGatt(), noResponse);
        });
    }

    /**
     * Device reports carry the device's signed status. Errors found here carry 0x1000 plus the
     * ordinal, the scheme of TWS lost's fixed 4100 (0x1004).
     */
    public void handleError(ResponseStatus status) {
        cancelTimeout();
        inProgress = false;
        int code = status == ResponseStatus.REPORT_FROM_DEVICE ? status.code : 0x1000 + status.ordinal();
        dispatcher.onUpdateState(7, code);
    }

    /** One device info entry; type 2 is the device's answer to the MD5 check. */
    public void handleInfo(byte type, byte[] payload) {
        switch (type) {
            case 1:
                // The 0x91 reply to begin() is type 1 too, with no version in it.
                if (payload.length >= 2) {
                    handler.post(new Dispatcher(this, (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8, 1));
                }
                return;
            case 2:
                canResume = payload[0] == 0;
                if (canResume) {
                    ByteBuffer buffer = ByteBuffer.wrap(payload, 1, payload.length - 1).order(ByteOrder.LITTLE_ENDIAN);
                    reader.position = reader.offset = buffer.getInt();
                    int window = buffer.getShort() & 0xFFFF;
                    reader.packetLength = window == 0 ? -1 : window;
                }
                return;
            case 3:
                // Channel 0 is the left earbud.
                handler.post(new DeviceInfoChannelTask(this, payload[0] == 0));
                return;
            case 4:
                tws = payload[0] != 0;
                return;
            case 6:
                twsConnected = payload[0] != 0;
                handler.post(new ResponseTask(this, 2));
                return;
            default:
        }
    }

    public void onInfoComplete() {
        infoLoaded = true;
        handler.post(new MethodInvoker(dispatcher, 4));
    }

    /** Starts a window at the current position. */
    public void sendNextPacket() {
        reader.offset = reader.position;
        dispatcher.sendNextChunk();
    }

    public synchronized void awaitResponse() {
        awaitingResponse = true;
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, RESPONSE_TIMEOUT_MS);
    }

    public synchronized void cancelTimeout() {
        awaitingResponse = false;
        handler.removeCallbacks(timeoutTask);
    }
}
