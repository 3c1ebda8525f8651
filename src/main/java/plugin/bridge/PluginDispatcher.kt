/*
 * Bundles many unrelated roles into one class: the constructor picks a kind and fills first,
 * second and third with that role's objects, and each method casts those fields back to the types
 * it needs. The roles cover firmware-update packets over a ProtocolSender, key-event routing
 * through responders, method and event channel traffic, a shared-preferences backend, per-activity
 * layout fan-out, styled-attribute lookup, recycling of update ops, and providers selected by kind
 * in get(). Only get() and toString() read kind; every other method trusts the fields, so calling
 * a method built for another role fails at its cast with ClassCastException.
 */
package plugin.bridge

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.InputType
import android.text.Selection
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.datastore.preferences.protobuf.CompatHelpers
import androidx.recyclerview.widget.RecyclerView

import app.CallbackTask
import app.ble.BleOtaController as DevicePlugin

import ble.AdapterSession
import ble.ConnectionStrategy
import ble.GattCallback
import ble.GattSession
import ble.StrategyProvider

import channels.FontCallback
import channels.KeyEventChannel
import channels.LazyHolder
import channels.MethodResult

import codec.ListEncoder
import codec.ValueProvider

import components.ComponentProvider
import components.RadioComponent

import core.ConnectionTag
import core.ValueKey

import disposal.Subscription

import embedding.BridgeHandler
import embedding.EmbedderKeyResponder
import embedding.FlutterHostView
import embedding.KeyResponder
import embedding.KeyResponseCallback
import embedding.KeyboardViewDelegate
import embedding.ObjectPool
import embedding.PerEventCallback

import emitters.Emitter

import emulation.ScanEmulator

import engine.BinaryReply
import engine.DartRunner

import flows.KeyedCollector

import inject.InstanceHolder
import inject.InstanceSource

import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.editing.InputConnectionAdaptor
import io.flutter.plugin.editing.TextInputPlugin
import io.flutter.view.AccessibilityBridge

import java.io.IOException
import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import layout.LayoutInfo

import loader.EngineLoader

import logging.BleLog

import message.MessageChannel

import messaging.CallCodec
import messaging.ChannelEventSink
import messaging.DefaultMessageCodec
import messaging.DefaultMethodCodec
import messaging.EventStreamChannel
import messaging.MessageHandler
import messaging.Messenger
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.ReplyAdapter
import messaging.StreamHandler
import messaging.StreamSink

import operations.DisconnectAction
import operations.GattWriter
import operations.OperationScheduler
import operations.OperationTimeout

import org.xmlpull.v1.XmlPullParserException

import protocol.PacketReader
import protocol.MethodInvoker as ListenerTask
import protocol.ResponseTask as ManagerTask
import protocol.Dispatcher as ProgressTask
import protocol.CommandBuilder
import protocol.ResponseStatus as UpdateError

import preferences.PreferenceMapper
import preferences.PreferenceUtils
import preferences.PreferencesApi
import preferences.PreferencesOptions
import preferences.StringListLookupType
import preferences.StringListResult

import providers.Factory

import reactive.ResultObserver
import reactive.WorkScheduler

import recycler.Bucket
import recycler.UpdateOp

import resources.ResourceCompat

import scan.MatcherProvider
import scan.ScanMatcher
import scan.ScanSettingsAdapter
import scan.ScanSetup
import scan.Scanner
import scan.ScannerProvider

import support.ChannelHandler

import threads.NamedThreadFactory

import timing.TimeoutConfig

import tracking.ActivityListener
import tracking.ListenerRegistry

import typeface.TypefaceCompatImpl

import wrappers.AdapterWrapper
import wrappers.CallbackWrapper

/**
 * Multi-purpose holder whose behaviour depends on [kind]; [first], [second] and [third]
 * carry the state of the respective role.
 */
class PluginDispatcher :
    MessageHandler,
    PreferencesApi,
    Flow<Any?>,
    InstanceSource,
    ResultObserver {
    /**
     * Set by each constructor; get() and toString() branch on it. Known values are 2, 3, 4, 5, 7,
     * 8, 9, 11, 12 and 17 from the typed constructors, plus whatever constructor(kind) and the
     * primary constructor receive.
     */
    @JvmField var kind: Int = 0
    /**
     * For constructor(kind) with kinds other than 1 and 6, this holds the ProtocolSender that
     * handleNotification, sendNextChunk and reportDeviceInfo cast it to. getFont instead creates a
     * TypedValue here on first use and reuses it afterwards.
     */
    @JvmField var third: Any? = null
    /**
     * Role-dependent: the messenger, ChannelHandler, responder array, object pool, stream handler,
     * Context, emitter or lazy holder, depending on the constructor.
     */
    @JvmField var first: Any? = null
    /**
     * Role-dependent: the channel name, Bucket, redispatch set, sink reference, Context,
     * TypedArray, lock, connection tag or FlutterJNI.
     */
    @JvmField var second: Any? = null

    /**
     * Stores the four values as given without validating them; the (messenger, name) constructor
     * reaches it with the default method codec and kind 8.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Reads the RecyclerView held as the target of the ChannelHandler that the kind 4 constructor
     * stores in first.
     */
    fun getChildAt(index: Int): View? {
        return ((first as ChannelHandler).target as RecyclerView).getChildAt(index)
    }

    /**
     * Same RecyclerView lookup as getChildAt, returning its current child count.
     */
    fun getChildCount(): Int {
        return ((first as ChannelHandler).target as RecyclerView).childCount
    }

    /**
     * Parses one notification from the device. Byte 0 selects the command, byte 1 is skipped, and
     * byte 2 is the status or info type. Anything shorter than 3 bytes is ignored. For example,
     * {-112, 7, 0} takes the per-packet acknowledgement path and may send the next packet.
     */
    fun handleNotification(bytes: ByteArray) {
        val manager = third as ProtocolSender
        val handler = manager.handler
        if (bytes.size >= 3) {
            val buffer = ByteBuffer.wrap(bytes)
            val command = buffer.get()
            // Discards the second byte; nothing here uses it.
            buffer.get()
            // Compares the signed byte value, which is why the command cases are negative numbers.
            when (command.toInt()) {
                // status report from the device
                -112 -> {
                    val status = buffer.get()
                    val dispatcher = manager.dispatcher
                    when (status.toInt()) {
                        -128 -> {
                            manager.cancelTimeout()
                            manager.inProgress = false
                            manager.twsConnected = false
                            handler.post(ListenerTask(dispatcher, 3))
                            val connected: Boolean = manager.twsConnected
                            handler.post(ManagerTask(manager, connected, 3))
                            return
                        }
                        -3 -> {
                            manager.cancelTimeout()
                            manager.canResume = false
                            manager.inProgress = false
                            manager.awaitingFinish = true
                            handler.post(ListenerTask(dispatcher, 0))
                            return
                        }
                        -2 -> {
                            handler.post(ListenerTask(dispatcher, 5))
                            manager.inProgress = true
                            manager.awaitingFinish = false
                            manager.begin()
                            return
                        }
                        -1 -> {
                            manager.cancelTimeout()
                            handler.post(ListenerTask(dispatcher, 2))
                            manager.complete()
                            return
                        }
                        0 -> {
                            // This is a per-packet acknowledgement. Nothing is sent once the
                            // reader position equals dataLength, or while the manager waits for the
                            // finish report.
                            manager.cancelTimeout()
                            if (!manager.awaitingFinish) {
                                val reader = manager.reader
                                if (reader.position == reader.dataLength) {
                                    return
                                }
                                manager.sendNextPacket()
                            }
                        }
                        else -> {
                            val error = UpdateError.REPORT_FROM_DEVICE
                            error.code = status
                            manager.cancelTimeout()
                            manager.handleError(error)
                            return
                        }
                    }
                }
                // device information response
                -111 -> {
                    manager.cancelTimeout()
                    val infoType = buffer.get()
                    val payload = ByteArray(buffer.remaining())
                    buffer.get(payload, 0, buffer.remaining())
                    manager.handleInfo(infoType, payload)
                    // Type 1 answers with a checksum of the whole firmware image: the first 4
                    // bytes of its MD5 digest, or four -1 bytes when MD5 is unavailable.
                    when (infoType.toInt()) {
                        1 -> {
                            val reader = manager.reader
                            if (reader != null) {
                                try {
                                    val firmware = reader.stream.content as ByteArray
                                    var digest: ByteArray?
                                    try {
                                        val instance = MessageDigest.getInstance("MD5")
                                        instance.update(firmware)
                                        digest = instance.digest()
                                    } catch (e: NoSuchAlgorithmException) {
                                        e.printStackTrace()
                                        digest = null
                                    }
                                    val checksum: ByteArray
                                    if (digest != null) {
                                        checksum = ByteArray(4)
                                        System.arraycopy(digest, 0, checksum, 0, 4)
                                    } else {
                                        checksum = byteArrayOf(-1, -1, -1, -1)
                                    }
                                    val counter = manager.commandBuilder
                                    // 9 bytes in little-endian order: command (1), sequence (1),
                                    // sub-command 2 (1), the short -1 (2) and the 4 checksum
                                    // bytes. That is 1 + 1 + 1 + 2 + 4 = 9.
                                    val request = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                                    request.put((-111).toByte())
                                    // Post-increment, so the packet carries the current sequence
                                    // and the builder moves on by one; a byte counter wraps from
                                    // 127 to -128.
                                    request.put(counter.sequence++)
                                    request.put(2.toByte())
                                    request.putShort((-1).toShort())
                                    request.put(checksum, 0, 4)
                                    // After sending, awaitResponse is called so the reply to this
                                    // request is awaited.
                                    manager.send(request.array())
                                    manager.awaitResponse()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    manager.handleError(UpdateError.DATA_READER_ERROR)
                                }
                            }
                        }
                        // Type 2 continues sending when resuming is allowed; otherwise the
                        // transfer fails as REFUSED_BY_DEVICE.
                        2 -> {
                            if (manager.canResume) {
                                manager.sendNextPacket()
                                return
                            }
                            manager.cancelTimeout()
                            manager.handleError(UpdateError.REFUSED_BY_DEVICE)
                            return
                        }
                    }
                }
                // type-length-value list of device information
                -110 -> {
                    manager.cancelTimeout()
                    var remaining = ByteArray(buffer.remaining())
                    buffer.get(remaining, 0, buffer.remaining())
                    // A tail of one or two bytes cannot hold an entry and is ignored. Example:
                    // [1,2,a,b,3,1,c] yields (1,[a,b]) and then (3,[c]).
                    while (remaining.size > 2) {
                        val entry = ByteBuffer.wrap(remaining)
                        val type = entry.get()
                        // Masking with 0xff reads the length as 0..255, so a length byte of -56
                        // means 200 rather than a negative size.
                        val valueLength = entry.get().toInt() and 0xff
                        // A declared length longer than the bytes left ends the walk instead of
                        // reading past the buffer.
                        if (valueLength > entry.remaining()) {
                            break
                        }
                        val value = ByteArray(valueLength)
                        entry.get(value)
                        manager.handleInfo(type, value)
                        if (!entry.hasRemaining()) {
                            break
                        }
                        // Copies whatever follows the current entry so the next loop pass parses
                        // it from offset 0.
                        remaining = ByteArray(entry.remaining())
                        entry.get(remaining)
                    }
                    manager.onInfoComplete()
                    return
                }
                else -> {
                }
            }
        }
    }

    /**
     * Returns false for an event that onUnhandled re-dispatched, removing its mark, so the
     * platform processes it normally. Otherwise every responder receives the event with callbacks
     * sharing one PerEventCallback, and the method returns true.
     */
    fun handleEvent(event: KeyEvent): Boolean {
        @Suppress("UNCHECKED_CAST")
        val responders = first as Array<KeyResponder>
        @Suppress("UNCHECKED_CAST")
        val redispatched = (second as HashSet<KeyEvent>).remove(event)
        if (redispatched) {
            return false
        }
        // With no responders the event goes straight to onUnhandled, which still returns true from
        // this method.
        if (responders.size > 0) {
            val callback = PerEventCallback(this, event)
            for (responder in responders) {
                responder.handleEvent(event, KeyResponseCallback(callback))
            }
            return true
        }
        onUnhandled(event)
        return true
    }

    /**
     * Sends a "device_info" event with the TWS flags read from the ProtocolSender in third;
     * nothing is sent when second holds no BridgeHandler.
     */
    fun reportDeviceInfo() {
        val manager = third as ProtocolSender
        val listener = second as BridgeHandler?
        if (listener != null) {
            val isTws = manager.tws == true
            val isConnected = manager.twsConnected == true
            val plugin = listener.plugin as DevicePlugin
            plugin.sendEvent(
                "device_info",
                mapOf("type" to "tws", "isTws" to isTws, "isTwsConnected" to isConnected)
            )
        }
    }

    /**
     * Encodes the call with the codec in third and sends it on the channel named by second. A
     * ReplyAdapter is attached only when a callback is given, so a null callback means no reply
     * handler is attached.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: MethodResult?) {
        (first as Messenger).send(
            second as String,
            (third as CallCodec).encodeCall(MethodCall(arguments, method)),
            if (callback == null) null else ReplyAdapter(1, this, callback)
        )
    }

    /**
     * Sends at most one data packet per call. If device info has not loaded yet, it schedules a
     * reload instead. When the window is full or the image is finished, it waits for the device's
     * response rather than sending.
     */
    fun sendNextChunk() {
        val manager = third as ProtocolSender
        if (manager.infoLoaded) {
            run sending@{
                if (manager.canResume) {
                    val reader = manager.reader
                    val limit = reader.packetLength
                    // packetLength -1 means there is no window, so sending stops only at the end of
                    // the image. Otherwise it also stops when position - offset reaches the
                    // limit.
                    if (limit == -1) {
                        if (reader.position == reader.dataLength) {
                            return@sending
                        }
                    } else {
                        val position = reader.position
                        // Example: offset 1000 and packetLength 500 stop sending at position 1500,
                        // or earlier when position reaches dataLength.
                        if (position - reader.offset == limit || position == reader.dataLength) {
                            return@sending
                        }
                    }
                    val counter = manager.commandBuilder
                    // Each data packet starts with 2 header bytes, command 32 and the next
                    // sequence number, followed by the chunk bytes.
                    val header = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                    header.put(32.toByte())
                    header.put(counter.sequence++)
                    val prefix = header.array()
                    val length = prefix.size
                    try {
                        val chunk = manager.reader.readChunk(length)
                        val packet = ByteArray(chunk.size + length)
                        System.arraycopy(prefix, 0, packet, 0, length)
                        System.arraycopy(chunk, 0, packet, length, chunk.size)
                        manager.send(packet)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        manager.handleError(UpdateError.DATA_READER_ERROR)
                    }
                    val current = manager.reader
                    // Integer percentage; for example, position 512 of dataLength 2048 gives 25.
                    val percent = current.position * 100 / current.dataLength
                    manager.handler.post(ProgressTask(manager, percent, 0))
                    return
                }
            }
            // Reached when resuming is not allowed or the window check stopped sending. It waits
            // for a response only when the window is full or the image is complete, and otherwise
            // returns without action.
            val reader = manager.reader
            if (reader != null) {
                val limit = reader.packetLength
                if (limit == -1) {
                    if (reader.position != reader.dataLength) {
                        return
                    }
                } else {
                    val position = reader.position
                    if (position - reader.offset != limit && position != reader.dataLength) {
                        return
                    }
                }
                manager.awaitResponse()
            }
            return
        }
        // The reload runs on a new HandlerThread named "Get All Info", which quits after it.
        val thread = HandlerThread("Get All Info")
        thread.start()
        // The ProtocolSender task with argument 0 runs on the new thread after 200 ms.
        Handler(thread.looper).postDelayed(ManagerTask(manager, 0), 200L)
        // Posted second with the same delay, so it sits behind the task in the looper queue and
        // the thread quits only after the task has run.
        Handler(thread.looper).postDelayed(thread::quitSafely, 200L)
    }

    /**
     * Turns update states 0..7 into "status" events for the plugin held by the BridgeHandler in
     * second. Other states, or a missing handler, send nothing.
     */
    fun onUpdateState(state: Int, value: Int) {
        val listener = second as BridgeHandler?
        if (listener != null) {
            val plugin = listener.plugin as DevicePlugin
            when (state) {
                // Besides reporting "ready", a pending OTA request (otaRunning) is started here by
                // clearing that flag and starting the transfer.
                0 -> {
                    plugin.sendEvent("status", mapOf("state" to "ready"))
                    if (plugin.otaRunning) {
                        plugin.otaRunning = false
                        // The transfer is driven by the ProtocolSender of the listener's
                        // dispatcher, not the one in this instance's third.
                        val manager = (listener.dispatcher as PluginDispatcher).third as ProtocolSender
                        manager.inProgress = true
                        val handler = manager.handler
                        val dispatcher = manager.dispatcher
                        handler.post(ListenerTask(dispatcher, 1))
                        manager.begin()
                    }
                }
                1 -> {
                    plugin.sendEvent("status", mapOf("state" to "start"))
                    return
                }
                2 -> {
                    // Clamped to 0..100. For example, 137 reports progress 100 with ratio 1.0, and
                    // 45 reports 45 with ratio 0.45.
                    val progress = value.coerceIn(0, 100)
                    plugin.sendEvent(
                        "status",
                        mapOf(
                            "state" to "updating",
                            "progress" to progress,
                            "progressPercent" to progress,
                            "progressRatio" to progress / 100.0
                        )
                    )
                    return
                }
                3 -> {
                    plugin.sendEvent("status", mapOf("state" to "pause"))
                    return
                }
                4 -> {
                    plugin.sendEvent("status", mapOf("state" to "continue"))
                    return
                }
                5 -> {
                    // The plugin is reset before the success event is sent; the failure branch
                    // does the same and adds the code.
                    plugin.resetUpdate()
                    plugin.sendEvent("status", mapOf("state" to "success"))
                    return
                }
                6 -> {
                    plugin.sendEvent("status", mapOf("state" to "wait_finish"))
                    return
                }
                7 -> {
                    plugin.resetUpdate()
                    plugin.sendEvent("status", mapOf("state" to "fail", "code" to value))
                    return
                }
                else -> {
                }
            }
        }
    }

    /**
     * Handles a key no responder claimed. When an input connection is active, key-down arrows,
     * Enter and printable characters edit the text directly. Anything left unhandled is
     * re-dispatched to the root view. Without a delegate in third, nothing happens.
     */
    fun onUnhandled(event: KeyEvent) {
        @Suppress("UNCHECKED_CAST")
        val redispatched = second as HashSet<KeyEvent>
        val delegate = third as KeyboardViewDelegate?
        if (delegate != null) {
            val view = delegate as FlutterHostView
            val textInput: TextInputPlugin = view.textInputPlugin
            // When the input method is not accepting text, no editing is attempted and the event
            // goes straight to re-dispatch.
            val acceptingText = textInput.inputMethodManager.isAcceptingText()
            var handled = false
            if (acceptingText) {
                val connection: InputConnectionAdaptor? = textInput.inputConnection
                if (connection != null) {
                    val editable = connection.editable
                    // Only ACTION_DOWN is handled here, so key-up events are always re-dispatched.
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        // The boolean picks the direction, and Shift extends the selection.
                        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            handled = connection.handleHorizontalMovement(true, event.isShiftPressed)
                        } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            handled = connection.handleHorizontalMovement(false, event.isShiftPressed)
                        } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            handled = connection.handleVerticalMovement(true, event.isShiftPressed)
                        } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            handled = connection.handleVerticalMovement(false, event.isShiftPressed)
                        } else {
                            val editorInfo = connection.editorInfo
                            // Enter performs the editor action unless the field is multi-line
                            if ((event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
                                (editorInfo.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0
                            ) {
                                connection.performEditorAction(editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION)
                                handled = true
                            } else {
                                // Replaces the selection with the typed character. For selection
                                // 6..3 and 'x', characters 3..6 are deleted, 'x' goes in at 3, and
                                // the cursor moves to 4.
                                val selectionStart = Selection.getSelectionStart(editable)
                                val selectionEnd = Selection.getSelectionEnd(editable)
                                val unicodeChar = event.unicodeChar
                                // A unicodeChar of 0 marks a non-printing key, which is left
                                // unhandled; a negative selection means the text has no cursor.
                                if (selectionStart >= 0 && selectionEnd >= 0 && unicodeChar != 0) {
                                    val min = Math.min(selectionStart, selectionEnd)
                                    val max = Math.max(selectionStart, selectionEnd)
                                    // The batch groups the delete, insert and selection change
                                    // into one update for the input method.
                                    connection.beginBatchEdit()
                                    if (min != max) {
                                        editable.delete(min, max)
                                    }
                                    editable.insert(min, unicodeChar.toChar().toString())
                                    val cursor = min + 1
                                    connection.setSelection(cursor, cursor)
                                    connection.endBatchEdit()
                                    handled = true
                                }
                            }
                        }
                    }
                }
            }
            if (!handled) {
                // Marked before dispatching so that handleEvent sees this event come back, returns
                // false and removes it.
                redispatched.add(event)
                view.rootView.dispatchKeyEvent(event)
                // If the mark is still there, the dispatch never reached handleEvent, which the
                // warning reports.
                if (redispatched.remove(event)) {
                    Log.w("KeyboardManager", "A redispatched key event was consumed before reaching KeyboardManager")
                }
            }
        }
    }

    /**
     * Keeps the last LayoutInfo per activity and notifies only that activity's listeners when it
     * changes. An equal value is ignored. The WeakHashMap lets finished activities be collected.
     */
    fun onLayoutChanged(activity: Activity, info: LayoutInfo) {
        @Suppress("UNCHECKED_CAST")
        val lastInfos = third as WeakHashMap<Activity, LayoutInfo>
        val lock = second as ReentrantLock
        // The lock guards only the map; listeners are called after it is released.
        lock.lock()
        try {
            if (info == lastInfos[activity]) {
                return
            }
            lastInfos.put(activity, info)
        } finally {
            lock.unlock()
        }
        @Suppress("UNCHECKED_CAST")
        val listeners = ((first as LazyHolder).value as ListenerRegistry).listeners as CopyOnWriteArrayList<ActivityListener>
        // Iterates the CopyOnWriteArrayList snapshot, so listeners added or removed meanwhile do
        // not disturb this loop.
        for (listener in listeners) {
            if (listener.activity != activity) {
                continue
            }
            listener.lastInfo = info
            listener.consumer.accept(info)
        }
    }

    /**
     * After this, the TypedArray may not be used again, so getColorStateList, getDrawable and
     * getFont must come before it.
     */
    fun recycleAttributes() {
        (second as TypedArray).recycle()
    }

    /**
     * Returns each op to the pool in first and then empties the list. An op already in the pool
     * throws IllegalStateException. Once the pool is full, for example 30 of 30 with the kind 3
     * constructor, further ops are dropped.
     */
    fun recycleUpdateOps(ops: ArrayList<*>) {
        val size = ops.size
        for (index in 0 until size) {
            val op = ops[index] as UpdateOp
            val pool = first as ObjectPool
            val items = pool.items
            val poolSize = pool.size
            for (slot in 0 until poolSize) {
                if (items[slot] === op) {
                    throw IllegalStateException("Already in the pool!")
                }
            }
            var count = pool.size
            if (count < items.size) {
                items[count] = op
                count++
                pool.size = count
            }
        }
        ops.clear()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // Passing null removes the handler for this channel name from the messenger.
        val name = second as String
        (first as Messenger).setHandler(name, if (handler == null) null else BridgeHandler(11, this, handler))
    }

    @Throws(IOException::class)
    override fun setStringList(key: String, value: List<String>, options: PreferencesOptions) {
        // The list is stored as the list prefix constant followed by the encoder's output;
        // getStringListResult and getStringList recognise it by that prefix.
        val encoded = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + (third as ListEncoder).encode(value)
        preferencesFor(options).edit().putString(key, encoded).apply()
    }

    /**
     * Subscriptions are not kept.
     */
    override fun onSubscribe(subscription: Subscription) {
    }

    /**
     * Decodes only lists written with the plain list prefix. The prefix followed by "!" is a
     * different format that getStringListResult reports as JSON encoded. Non-string elements are
     * dropped. The method returns null when the key is missing, the prefix does not match or
     * decoding yields null.
     */
    override fun getStringList(key: String, options: PreferencesOptions): ArrayList<String>? {
        val preferences = preferencesFor(options)
        if (preferences.contains(key)) {
            val stored = preferences.getString(key, "")!!
            if (stored.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") &&
                !stored.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")
            ) {
                val decoded = PreferenceUtils.transformValue(preferences.getString(key, ""), third as ListEncoder) as List<*>?
                if (decoded != null) {
                    val result = ArrayList<String>()
                    for (item in decoded) {
                        if (item is String) {
                            result.add(item)
                        }
                    }
                    return result
                }
            }
        }
        return null
    }

    /**
     * Closes the GATT connection, then reports the disconnect through the action in third with the
     * emitter and tag from kind 17.
     */
    override fun onSuccess(value: Any) {
        (value as BluetoothGatt).close()
        (third as DisconnectAction).onDisconnected(first as Emitter, second as ConnectionTag)
    }

    override fun setDouble(key: String, value: Double, options: PreferencesOptions) {
        // Stored as a string, the double prefix constant followed by the number's text, for
        // example 1.5 as that prefix then "1.5"; getDouble reverses it.
        preferencesFor(options).edit().putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + value).apply()
    }

    override fun setLong(key: String, value: Long, options: PreferencesOptions) {
        preferencesFor(options).edit().putLong(key, value).apply()
    }

    /**
     * Sorts a stored value into three cases. The "!" form is checked first because it also starts
     * with the plain list prefix. A missing key returns null.
     */
    override fun getStringListResult(key: String, options: PreferencesOptions): StringListResult? {
        val preferences = preferencesFor(options)
        if (preferences.contains(key)) {
            val stored = preferences.getString(key, "")!!
            if (stored.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")) {
                return StringListResult(stored, StringListLookupType.JSON_ENCODED)
            }
            if (stored.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu")) {
                return StringListResult(null, StringListLookupType.PLATFORM_ENCODED)
            }
            return StringListResult(null, StringListLookupType.UNEXPECTED_STRING)
        }
        return null
    }

    /**
     * Builds or selects an object by kind: kind 13 picks a scanner by SDK level, kind 14 picks a
     * strategy from a flag, kinds 15, 16 and 18 build sessions or writers, and any other kind
     * builds a ScanSetup.
     */
    override fun get(): Any? {
        when (kind) {
            13 -> {
                val sdk = Build.VERSION.SDK_INT
                val legacy = first as PluginDispatcher
                val middle = second as ScannerProvider
                val current = third as ScannerProvider
                // SDK levels below 21 use the provider in first, 21 and 22 use second, and 23 or
                // higher use third; for example, SDK 22 gets middle.
                return if (sdk < Build.VERSION_CODES.LOLLIPOP) {
                    legacy.get() as Scanner
                } else if (sdk < Build.VERSION_CODES.M) {
                    middle.get() as Scanner
                } else {
                    current.get() as Scanner
                }
            }
            14 -> {
                // The flag is read on every call, so a change in the holder switches the strategy
                // on the next get().
                val useFirst = (first as InstanceHolder).value as Boolean
                val whenTrue = second as StrategyProvider
                val whenFalse = third as StrategyProvider
                return if (useFirst) whenTrue.get() as ConnectionStrategy else whenFalse.get() as ConnectionStrategy
            }
            15 -> {
                val adapter = (first as Factory).get() as AdapterWrapper
                val radio = (second as LazyHolder).get() as RadioComponent
                val scheduler = (third as Factory).get() as WorkScheduler
                return AdapterSession(adapter, radio, scheduler)
            }
            16 -> {
                val callback = (first as Factory).get() as CallbackWrapper
                val gatt = (second as Factory).get() as BluetoothGatt
                val timeout = (third as ValueProvider).get() as OperationTimeout
                return GattSession(callback, gatt, timeout)
            }
            18 -> {
                val callback = (first as Factory).get() as GattCallback
                val gatt = (second as Factory).get() as BluetoothGatt
                val scheduler = (third as ComponentProvider).get() as OperationScheduler
                return GattWriter(gatt, callback, TimeoutConfig.DEFAULT, scheduler)
            }
            else -> {
                val emulator = (first as Factory).get() as ScanEmulator
                val settings = (second as Factory).get() as ScanSettingsAdapter
                val matcher = (third as MatcherProvider).get() as ScanMatcher
                return ScanSetup(emulator, settings, matcher)
            }
        }
    }

    /**
     * Returns every allowed, non-null entry after transformValue, so prefixed strings come back
     * decoded. A null allowList is passed on as a null set.
     */
    override fun getAll(allowList: List<String>?, options: PreferencesOptions): Map<String, Any> {
        val all = preferencesFor(options).all
        val result = HashMap<String, Any>()
        for (entry in all.entries) {
            if (PreferenceUtils.isAllowed(entry.key, entry.value, allowList?.toSet())) {
                val value = entry.value
                if (value != null) {
                    val key = entry.key
                    val transformed = PreferenceUtils.transformValue(value, third as ListEncoder) as Any
                    result.put(key, transformed)
                }
            }
        }
        return result
    }

    /**
     * Collects the keys first and then removes them through one editor, applied once. Keys the
     * allowList rejects stay stored.
     */
    override fun clear(allowList: List<String>?, options: PreferencesOptions) {
        val preferences = preferencesFor(options)
        val editor = preferences.edit()
        val all = preferences.all
        val removals = ArrayList<String>()
        for (key in all.keys) {
            if (PreferenceUtils.isAllowed(key, all[key], allowList?.toSet())) {
                removals.add(key)
            }
        }
        for (key in removals) {
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * The contains check separates a missing key (null) from a stored value; a stored value of
     * another type makes SharedPreferences throw ClassCastException.
     */
    override fun getString(key: String, options: PreferencesOptions): String? {
        val preferences = preferencesFor(options)
        if (preferences.contains(key)) {
            return preferences.getString(key, "")
        }
        return null
    }

    /**
     * Returns null for a missing key; the default passed to getBoolean applies only when the key
     * is absent, which the contains check has already ruled out.
     */
    override fun getBool(key: String, options: PreferencesOptions): Boolean? {
        val preferences = preferencesFor(options)
        if (preferences.contains(key)) {
            return preferences.getBoolean(key, true)
        }
        return null
    }

    override fun setString(key: String, value: String, options: PreferencesOptions) {
        preferencesFor(options).edit().putString(key, value).apply()
    }

    /**
     * Implements the event-stream protocol. "listen" installs a new sink, cancelling any previous
     * stream with null arguments first. "cancel" needs an active sink. Any other method is
     * answered with a null reply.
     */
    override fun onMessage(message: ByteBuffer, reply: BinaryReply) {
        @Suppress("UNCHECKED_CAST")
        val activeSink = second as AtomicReference<StreamSink?>
        val handler = first as StreamHandler
        val channel = third as EventStreamChannel
        val name = channel.name
        val codec = channel.codec
        val call = codec.decodeCall(message)
        val method = call.method
        val arguments = call.arguments
        if (method == "listen") {
            val sink = ChannelEventSink(this)
            // getAndSet swaps the sink atomically, so only one listen at a time sees and cancels
            // the previous sink.
            if (activeSink.getAndSet(sink) != null) {
                try {
                    handler.onCancel(null)
                } catch (e: RuntimeException) {
                    Log.e("EventChannel#" + name, "Failed to close existing event stream", e)
                }
            }
            try {
                handler.onListen(arguments, sink)
                reply.reply(codec.encodeSuccess(null))
            } catch (e: RuntimeException) {
                // A failed onListen leaves no active sink, so a later cancel gets the "No active
                // stream to cancel" error.
                activeSink.set(null)
                Log.e("EventChannel#" + name, "Failed to open event stream", e)
                reply.reply(codec.encodeError("error", e.message, null))
            }
        } else {
            if (method != "cancel") {
                reply.reply(null)
                return
            }
            if (activeSink.getAndSet(null) != null) {
                try {
                    handler.onCancel(arguments)
                    reply.reply(codec.encodeSuccess(null))
                } catch (e: RuntimeException) {
                    Log.e("EventChannel#" + name, "Failed to close event stream", e)
                    reply.reply(codec.encodeError("error", e.message, null))
                }
            } else {
                reply.reply(codec.encodeError("error", "No active stream to cancel", null))
            }
        }
    }

    /**
     * Returns the keys of allowed entries, including those whose value is null, in the order the
     * stored map is iterated.
     */
    override fun getKeys(allowList: List<String>?, options: PreferencesOptions): List<String> {
        val all = preferencesFor(options).all
        val filtered = LinkedHashMap<String, Any?>()
        for (entry in all.entries) {
            val key = entry.key
            if (PreferenceUtils.isAllowed(key, entry.value, allowList?.toSet())) {
                filtered.put(entry.key, entry.value)
            }
        }
        return filtered.keys.toList()
    }

    /**
     * Stores the string as given, without adding the list prefix that setStringList writes.
     */
    override fun setEncodedStringList(key: String, value: String, options: PreferencesOptions) {
        preferencesFor(options).edit().putString(key, value).apply()
    }

    /**
     * A failed disconnect is logged and still reported to the action as disconnected, just as in
     * onSuccess.
     */
    override fun onError(e: Throwable) {
        BleLog.log(Log.WARN, e, "Disconnect operation has been executed but finished with an error - considering disconnected.")
        (third as DisconnectAction).onDisconnected(first as Emitter, second as ConnectionTag)
    }

    /**
     * A missing key returns null rather than 0.
     */
    override fun getLong(key: String, options: PreferencesOptions): Long? {
        val preferences = preferencesFor(options)
        if (preferences.contains(key)) {
            // values written as Int by older versions are read back as Long
            return try {
                preferences.getLong(key, 0L)
            } catch (e: ClassCastException) {
                preferences.getInt(key, 0).toLong()
            }
        }
        return null
    }

    override fun setBool(key: String, value: Boolean, options: PreferencesOptions) {
        preferencesFor(options).edit().putBoolean(key, value).apply()
    }

    /**
     * Collects the upstream flow in first through a KeyedCollector built from the key and mapper,
     * which passes values on to the given collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        @Suppress("UNCHECKED_CAST")
        (first as Flow<Any?>).collect(KeyedCollector(collector, second as ValueKey, third as PreferenceMapper))
    }

    /**
     * Reads the string written by setDouble and converts it through transformValue; a missing key
     * returns null.
     */
    override fun getDouble(key: String, options: PreferencesOptions): Double? {
        val preferences = preferencesFor(options)
        if (preferences.contains(key)) {
            return PreferenceUtils.transformValue(preferences.getString(key, ""), third as ListEncoder) as Double
        }
        return null
    }

    /**
     * Requires the Context in second, which the kind 9 constructor sets. A given file name opens
     * that file in private mode.
     */
    fun preferencesFor(options: PreferencesOptions): SharedPreferences {
        val context = second as Context
        val fileName = options.fileName
        if (fileName == null) {
            // With no file name, this opens the package's default preferences file, the one
            // PreferenceManager.getDefaultSharedPreferences uses.
            return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        }
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 4 prints the Bucket and the size of its list in third; every other kind uses
            // the default.
            4 -> (second as Bucket).toString() + ", hidden list:" + (third as ArrayList<*>).size
            else -> super.toString()
        }
    }

    /**
     * Forwards to the FlutterJNI stored by the kind 5 constructor.
     */
    fun dispatchSemanticsAction(nodeId: Int, action: AccessibilityBridge.Action) {
        (second as FlutterJNI).dispatchSemanticsAction(nodeId, action)
    }

    /**
     * Same as dispatchSemanticsAction, but also passes the Serializable arguments.
     */
    fun dispatchSemanticsActionWithArgs(nodeId: Int, action: AccessibilityBridge.Action, args: Serializable) {
        (second as FlutterJNI).dispatchSemanticsAction(nodeId, action, args)
    }

    fun offsetPosition(position: Int, start: Int): Int {
        val postponed = third as ArrayList<*>
        val size = postponed.size
        var index = start
        while (index < size) {
            postponed[index] as UpdateOp
            index++
        }
        return position
    }

    /**
     * When the attribute references a resource, it is resolved through the context. Otherwise, or
     * when that lookup returns null, the TypedArray's own value is used.
     */
    fun getColorStateList(index: Int): ColorStateList? {
        val typedArray = second as TypedArray
        if (typedArray.hasValue(index)) {
            val resourceId = typedArray.getResourceId(index, 0)
            if (resourceId != 0) {
                val context = first as Context
                val colorStateList: ColorStateList? = context.getColorStateList(resourceId)
                if (colorStateList != null) {
                    return colorStateList
                }
            }
        }
        return typedArray.getColorStateList(index)
    }

    /**
     * When the attribute references a resource, ResourceCompat resolves it with the context;
     * otherwise the TypedArray's own value is used.
     */
    fun getDrawable(index: Int): Drawable? {
        val typedArray = second as TypedArray
        if (typedArray.hasValue(index)) {
            val resourceId = typedArray.getResourceId(index, 0)
            if (resourceId != 0) {
                return ResourceCompat.getDrawable(first as Context, resourceId)
            }
        }
        return typedArray.getDrawable(index)
    }

    /**
     * Loads a font resource and returns a Typeface. It returns null when the attribute has no
     * resource or the context is restricted. A path outside "res/" calls fail and returns null. A
     * cache hit posts the callback on the main thread and also returns the typeface. XML families
     * are handled by createFromFamily, and files are created, cached and reported.
     */
    fun getFont(index: Int, style: Int, callback: FontCallback): Typeface? {
        val resourceId = (second as TypedArray).getResourceId(index, 0)
        var typeface: Typeface? = null
        if (resourceId != 0) {
            if (third == null) {
                third = TypedValue()
            }
            val context = first as Context
            val value = third as TypedValue
            if (!context.isRestricted) {
                val resources = context.resources
                // resolveRefs true follows resource references, so value describes the final font
                // file.
                resources.getValue(resourceId, value, true)
                val string = value.string
                if (string == null) {
                    throw Resources.NotFoundException(
                        "Resource \"" + resources.getResourceName(resourceId) + "\" (" +
                            Integer.toHexString(resourceId) + ") is not a Font: " + value
                    )
                }
                val path = string.toString()
                // Only paths inside "res/" are loaded; any other path fails without throwing.
                if (!path.startsWith("res/")) {
                    callback.fail()
                } else {
                    val assetCookie = value.assetCookie
                    val cache = TypefaceCompatImpl.cache
                    val cached = cache.get(TypefaceCompatImpl.cacheKey(resources, resourceId, path, assetCookie, style)) as Typeface?
                    if (cached != null) {
                        // The callback runs later on the main looper, even though the same
                        // typeface is returned right away.
                        Handler(Looper.getMainLooper()).post(CallbackTask(2, callback, cached))
                        typeface = cached
                    } else {
                        try {
                            if (path.lowercase(Locale.getDefault()).endsWith(".xml")) {
                                val family = CompatHelpers.parseFontFamily(resources.getXml(resourceId), resources)
                                if (family == null) {
                                    Log.e("ResourcesCompat", "Failed to find font-family tag")
                                    callback.fail()
                                    return typeface
                                }
                                return TypefaceCompatImpl.createFromFamily(
                                    context, family, resources, resourceId, path, assetCookie, style, callback
                                )
                            }
                            val created = TypefaceCompatImpl.impl.createFromFile(context, resources, resourceId, path, style)
                            if (created != null) {
                                // Stored under the same key as the lookup above, so the next
                                // request for this resource, cookie and style hits the cache.
                                cache.put(TypefaceCompatImpl.cacheKey(resources, resourceId, path, assetCookie, style), created)
                            }
                            if (created != null) {
                                Handler(Looper.getMainLooper()).post(CallbackTask(2, callback, created))
                            } else {
                                callback.fail()
                            }
                            return created
                        } catch (e: XmlPullParserException) {
                            Log.e("ResourcesCompat", "Failed to parse xml resource " + path, e)
                        } catch (e: IOException) {
                            Log.e("ResourcesCompat", "Failed to read xml resource " + path, e)
                        }
                        // Parse and read errors end here: fail is called and null is returned.
                        callback.fail()
                    }
                }
                return typeface
            }
        }
        return null
    }

    /**
     * Builds a method channel of kind 8 with the default method codec; first is the messenger and
     * second the name.
     */
    constructor(messenger: Messenger, name: String) : this(messenger, name, DefaultMethodCodec.INSTANCE, 8)

    /**
     * Kind 4 for the RecyclerView helper; second holds the Bucket and third the list that toString
     * counts.
     */
    constructor(helper: ChannelHandler) {
        kind = 4
        first = helper
        second = Bucket()
        third = ArrayList<Any?>()
    }

    /**
     * Kind 1 holds nothing yet, because injector() fills it in. Kind 6 starts with an empty queue.
     * Every other kind gets a ProtocolSender bound to this instance.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            1 -> {
            }
            6 -> first = ConcurrentLinkedQueue<Any?>()
            else -> third = ProtocolSender(this)
        }
    }

    /**
     * Kind 12 for attribute lookups; obtain() creates it, and recycleAttributes releases the
     * TypedArray.
     */
    constructor(context: Context, attributes: TypedArray) {
        kind = 12
        first = context
        second = attributes
    }

    /**
     * Kind 17, used by onSuccess and onError to report a disconnect.
     */
    constructor(action: DisconnectAction, emitter: Emitter, tag: ConnectionTag) {
        kind = 17
        third = action
        first = emitter
        second = tag
    }

    /**
     * Kind 3 with an ObjectPool of 30 slots in first for recycleUpdateOps, and two empty lists.
     */
    constructor(encoder: ListEncoder) {
        kind = 3
        first = ObjectPool(30)
        second = ArrayList<Any?>()
        third = ArrayList<Any?>()
        ListEncoder(13, this)
    }

    /**
     * Kind 5 registers this instance as the handler of the "flutter/accessibility" channel; the
     * FlutterJNI in second carries the semantics actions.
     */
    constructor(executor: DartRunner, jni: FlutterJNI) {
        kind = 5
        val handler = ChannelHandler(15, this)
        val channel = MessageChannel(executor, "flutter/accessibility", DefaultMessageCodec.INSTANCE, null)
        first = channel
        channel.setHandler(handler)
        second = jni
    }

    /**
     * Kind 2: handleEvent offers each event first to the embedder responder and then to the
     * key-event channel responder. The redispatch set in second starts empty.
     */
    constructor(delegate: KeyboardViewDelegate) {
        kind = 2
        second = HashSet<KeyEvent>()
        third = delegate
        val view = delegate as FlutterHostView
        first = arrayOf<KeyResponder>(
            EmbedderKeyResponder(view.getBinaryMessenger()),
            BridgeHandler(KeyEventChannel(view.getBinaryMessenger()))
        )
        ChannelHandler(view.getBinaryMessenger()).target = this
    }

    /**
     * Kind 7 for onMessage; the sink reference starts empty, so a cancel before any listen returns
     * an error.
     */
    constructor(channel: EventStreamChannel, handler: StreamHandler) {
        kind = 7
        third = channel
        second = AtomicReference<StreamSink?>(null)
        first = handler
    }

    /**
     * Kind 9 registers this instance as the preferences API under "shared_preferences". If
     * registration throws, the exception is logged and the object is still constructed.
     */
    constructor(messenger: Messenger, context: Context, encoder: ListEncoder) {
        kind = 9
        first = messenger
        second = context
        third = encoder
        try {
            PreferencesApi.setUp(messenger, this, "shared_preferences")
        } catch (e: Exception) {
            Log.e("SharedPreferencesPlugin", "Received exception while setting up SharedPreferencesBackend", e)
        }
    }

    /**
     * Kind 11 for onLayoutChanged, with the lock and weak per-activity map it uses.
     */
    constructor(holder: LazyHolder) {
        kind = 11
        first = holder
        second = ReentrantLock()
        third = WeakHashMap<Activity, LayoutInfo>()
    }

    companion object {
        @JvmField
        var injectorInstance: PluginDispatcher? = null

        @JvmStatic
        fun injector(): PluginDispatcher {
            if (injectorInstance == null) {
                val encoder = ListEncoder(0)
                val threadFactory = NamedThreadFactory()
                threadFactory.count = 0
                val service = Executors.newCachedThreadPool(threadFactory)
                val jni = FlutterJNI()
                val loader = EngineLoader()
                loader.initialized = false
                loader.jni = jni
                loader.executor = service
                val created = PluginDispatcher(1)
                created.first = loader
                created.second = encoder
                created.third = service
                injectorInstance = created
            }
            return injectorInstance!!
        }

        @JvmStatic
        fun obtain(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int): PluginDispatcher {
            return PluginDispatcher(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
        }
    }
}
