/*
 * Runnable whose kind picks a step on the owning ProtocolSender. Kind 0 builds and sends a query
 * packet, then waits for a response. Kind 1 reports a timeout if a response is still awaited.
 * Other kinds ask the dispatcher to report device info.
 */
package protocol;

import java.io.ByteArrayOutputStream;

import plugin.bridge.ProtocolSender;

public final class ResponseTask implements Runnable {
    public final ProtocolSender owner;
    public final int kind;

    public ResponseTask(ProtocolSender owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.querySent = true;

                CommandBuilder builder = this.owner.commandBuilder;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The packet is 0x92, the current sequence byte, then a two-byte entry per
                // command, 10 bytes in all. For example, sequence 127 writes 0x7F, then wraps to
                // -128, whose low byte 0x80 goes into the next packet.
                byteArrayOutputStream.write(0x92);
                int current = builder.sequence;
                builder.sequence += 1;
                byteArrayOutputStream.write(current);
                // write(byte[]) is inherited from OutputStream and declares IOException, so the
                // loop needs a try.
                try {
                    int[] commands = {1, 3, 4, 6};
                    for (int command : commands) {
                        byte[] dataBits = CommandBuilder.encode((byte) command);
                        byteArrayOutputStream.write(dataBits);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                byte[] payload = byteArrayOutputStream.toByteArray();
                this.owner.send(payload);
                this.owner.awaitResponse();
                return;

            case 1:
                ProtocolSender sender = this.owner;
                // finished is checked outside the lock and awaitingResponse inside it, so the
                // timeout is reported only when the sender is unfinished and still waiting once
                // the lock is held.
                if (!sender.finished) {
                    synchronized (sender) {
                        if (this.owner.awaitingResponse) {
                            this.owner.handleError(ResponseStatus.TIMEOUT_RECEIVE_RESPONSE);
                        }
                    }
                }
                return;

            case 2:
                this.owner.dispatcher.reportDeviceInfo();
                return;

            default:
                this.owner.dispatcher.reportDeviceInfo();
        }
    }

    public ResponseTask(ProtocolSender owner, boolean flag, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
