/*
 * Runs a firmware-over-the-air update to a BLE headset. Requests arrive as method calls on a
 * plugin channel, and status and failures go out as event maps on a companion event stream. The
 * "start" call checks the file and Bluetooth state, clears the previous connection, builds a
 * session with callbacks and an optional packet size, takes a partial wake lock and hands the file
 * bytes to the session. It then connects directly to a valid MAC address or scans for the service
 * UUID. Connection, scan-timeout, notification and chunk-write tasks are posted to main-looper
 * handlers and constructed with this controller, which holds the shared GATT handles, retry
 * counters and flags that resetConnection clears.
 */
package app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.PowerManager
import binary.BinaryMessenger
import callback.OwnerCallback
import callback.TargetCallback
import channel.EventChannel
import channel.EventSink
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodResult
import channel.StreamHandler
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import plugin.bridge.PluginDispatcher
import text.StringUtils

/**
 * The init block binds both channels to this instance, so creating it is enough to receive calls.
 * Events sent before a listener subscribes are dropped, because eventSink is still null.
 */
class BleOtaController(
  val context: Context,
  messenger: BinaryMessenger,
) : MethodCallHandler, StreamHandler {

  /**
   * All three handlers post to the main looper, so their tasks run on the main thread in posting
   * order. They are kept apart so that removeCallbacks on one handler cancels only the tasks
   * posted through that handler.
   */
  val handler = Handler(Looper.getMainLooper())
  private val scanHandler = Handler(Looper.getMainLooper())
  val callbackHandler = Handler(Looper.getMainLooper())

  private var mtu = 0
  val maxCccdRetries = 3

  /**
   * startScan filters advertisements by this service UUID.
   */
  val serviceUuid: UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb")
  val dataUuid: UUID = UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb")
  val controlUuid: UUID = UUID.fromString("0000ff15-0000-1000-8000-00805f9b34fb")
  /**
   * enableNotifications looks for this descriptor on the notify characteristic and reports "CCCD
   * not found" when it is absent.
   */
  val descriptorUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

  val deviceName = "headset"

  /**
   * writeChunk allows this many retries in a row, 35 ms apart, before it reports a final error.
   */
  private val maxWriteRetries = 6
  /**
   * This is the pause after a no-response write succeeds. "start" clamps caller values to 0..50 ms
   * and uses 5 when none is given.
   */
  private var noResponseDelayMs = 5L

  private var eventSink: EventSink? = null

  private var gattCallback: BluetoothGattCallback? = null
  var gatt: BluetoothGatt? = null

  var writeCharacteristic: BluetoothGattCharacteristic? = null
  var notifyCharacteristic: BluetoothGattCharacteristic? = null

  /**
   * This is the payload that writeChunk puts on the characteristic in a single write. When it is
   * null, writeChunk returns without writing.
   */
  var otaBytes: ByteArray? = null
  /**
   * Counts write failures in a row. A successful write and each "start" reset it to zero.
   */
  private var writeRetries = 0

  /**
   * Null means the caller asked for no size. Otherwise the value is clamped to 20..244, which are
   * the ATT payloads for the default 23-byte MTU and the 247-byte MTU requested in onReady, each
   * minus the 3-byte header.
   */
  private var packetSize: Int? = null

  var preferWriteNoResponse = false

  /**
   * The lock is not reference-counted, so a single release frees it. releaseWakeLock clears this
   * field before releasing.
   */
  private var wakeLock: PowerManager.WakeLock? = null

  private var scanCallback: ScanResultHandler? = null
  private var scanTimeoutTask: ConnectTask? = null

  private val maxConnectRetries = 3

  /**
   * retryConnect increments this and "start" resets it. Its value scales the delay before each
   * reconnect.
   */
  var connectAttempts = 0
  var retryCount = 0
  val retryBudget = 3
  var connectRetryTask: TimeoutRunnable? = null
  var gattTimeoutTask: FallbackRunnable? = null

  private val mtuPriority = 2

  /**
   * Set to true just before the CCCD write and set back to false when the write is not accepted.
   */
  var notifyEnabled = false
  var cccdRetry = 0

  /**
   * Holds the validated MAC from "start", or null when the device is found by scanning.
   */
  var deviceIdHint: String? = null
  var directConnect = false

  var scanActive = false
  /**
   * While this is true, onReady returns at once.
   */
  var ready = false

  var otaRunning = false

  var otaSession: PluginDispatcher? = null

  /**
   * Method calls on the first channel and subscriptions on the event channel both land on this
   * object.
   */
  init {
    val channel = PluginDispatcher(messenger, "example.vendor.headset/fota")
    val eventChannel =
      EventChannel(messenger, "example.vendor.headset/fota_events")
    eventChannel.setStreamHandler(this)
    channel.setMethodCallHandler(this)
  }

  /**
   * On the first call, emits ble_ready, then asks for high connection priority and a 247-byte MTU,
   * ignoring any exception from either request. After 150 ms it posts TimeoutRunnable with code 1.
   */
  fun onReady(gatt: BluetoothGatt, reason: String) {
    if (ready) return
    ready = true

    sendEvent("ble_ready", mapOf("reason" to reason))
    runCatching { gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
    runCatching { gatt.requestMtu(247) }
    handler.postDelayed(TimeoutRunnable(this, 1), 150)
  }

  /**
   * The pre-increment inside the debug map still runs, because the map is built before sendEvent
   * drops debug events. Attempts 1, 2 and 3 post a ConnectTask after 500, 1000 and 1500 ms.
   * Attempt 4 reports failure instead. The method returns silently when there is no adapter, and
   * it reuses the stored GATT callback or creates and stores a new one.
   */
  fun retryConnect(reason: String) {
    val adapter = getBluetoothAdapter() ?: return
    val callback = gattCallback ?: GattCallbackHandler(this).also { gattCallback = it }

    sendEvent(
      "debug",
      mapOf(
        "step" to "connect_retry",
        "attempt" to ++connectAttempts,
        "reason" to reason,
        "direct" to directConnect,
        "deviceIdHint" to deviceIdHint,
      ),
    )

    if (connectAttempts > maxConnectRetries) {
      sendError("BLE connect failed (giving up after $maxConnectRetries retries).")
      return
    }

    handler.postDelayed(ConnectTask(this, adapter, callback, 1), connectAttempts * 500L)
  }

  /**
   * Returns null when the system service is missing or is not a BluetoothManager.
   */
  private fun getBluetoothAdapter(): BluetoothAdapter? {
    val manager =
      context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
  }

  /**
   * Each teardown step runs even if an earlier one fails, because disconnect and close are caught
   * separately. The handles are nulled afterwards, so nothing left running reaches the old GATT
   * through these fields. Clearing gattCallback makes retryConnect create a fresh callback.
   */
  fun resetConnection() {
    releaseWakeLock()

    stopScan()

    gattTimeoutTask?.let { callbackHandler.removeCallbacks(it) }
    gattTimeoutTask = null

    connectRetryTask?.let { callbackHandler.removeCallbacks(it) }
    connectRetryTask = null

    try {
      gatt?.disconnect()
    } catch (_: Exception) {}
    try {
      gatt?.close()
    } catch (_: Exception) {}

    gatt = null
    writeCharacteristic = null
    notifyCharacteristic = null
    otaSession = null
    otaRunning = false
    gattCallback = null
    scanActive = false
  }

  /**
   * Debug events return before delivery, so only the other types reach the listener. Off the main
   * thread, the payload is posted to the main looper so the sink is touched only there. A null
   * sink drops the event.
   */
  fun sendEvent(type: String, data: Map<String, Any?>?) {
    if (type == "debug") return
    val payload = mapOf("type" to type, "data" to data)
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { eventSink?.success(payload) }
      return
    }
    eventSink?.success(payload)
  }

  /**
   * Releases the wake lock before reporting, so a failed update does not keep the CPU awake. The
   * connection and otaRunning are left as they are.
   */
  fun sendError(message: String) {
    releaseWakeLock()
    sendEvent("error", mapOf("message" to message))
  }

  /**
   * Returns at once when no notify characteristic has been stored.
   */
  fun enableNotifications(gatt: BluetoothGatt) {
    val characteristic = notifyCharacteristic ?: return

    // A thrown exception or a null result counts as false. The value is only reported, so the
    // descriptor write goes ahead either way.
    val notifySet = runCatching { gatt.setCharacteristicNotification(characteristic, true) }.getOrNull() ?: false
    val descriptor = characteristic.getDescriptor(descriptorUuid)
    if (descriptor == null) {
      sendError("CCCD not found on notify characteristic.")
      return
    }

    // Indication is chosen only when the characteristic has the indicate bit and lacks the notify
    // bit. With both bits, or with neither, notification is chosen.
    val canIndicate = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
    val canNotify = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0

    @Suppress("DEPRECATION")
    val desiredValue =
      when {
        canIndicate && !canNotify -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
      }
    // Stored on the descriptor because the pre-API-33 writeDescriptor(descriptor) sends the stored
    // value.
    descriptor.value = desiredValue

    // An identity comparison is enough here, because desiredValue is one of the two constant
    // arrays.
    val enableLabel = if (desiredValue === BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) "indicate" else "notify"

    sendEvent(
      "debug",
      mapOf(
        "step" to "enable_notify_called",
        "setCharacteristicNotification" to notifySet,
        "enable" to enableLabel,
        "retry" to cccdRetry,
      ),
    )

    // Any earlier FallbackRunnable is cancelled, and a new one is scheduled 12 s out before the
    // write is issued. The failure branch below cancels it again.
    gattTimeoutTask?.let { callbackHandler.removeCallbacks(it) }
    gattTimeoutTask = FallbackRunnable(this, gatt, 0)
    callbackHandler.postDelayed(gattTimeoutTask!!, 12_000)

    notifyEnabled = true
    @Suppress("DEPRECATION")
    val ok =
      try {
        // Below API 33, the deprecated call returns a boolean. From API 33, the overload returns a
        // status code, and only GATT_SUCCESS counts as success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          @Suppress("DEPRECATION")
          gatt.writeDescriptor(descriptor)
        } else {
          val status = gatt.writeDescriptor(descriptor, desiredValue)
          status == BluetoothGatt.GATT_SUCCESS
        }
      } catch (e: SecurityException) {
        sendError("Bluetooth permission denied.")
        false
      } catch (e: Exception) {
        sendError("writeDescriptor failed: ${e.message ?: "unknown"}.")
        false
      }
    sendEvent(
      "debug",
      mapOf(
        "step" to "cccd_write_called",
        "ok" to ok,
        "api" to Build.VERSION.SDK_INT,
      ),
    )
    // After an exception, the listener receives the specific error first and then this generic
    // one.
    if (!ok) {
      notifyEnabled = false
      gattTimeoutTask?.let { callbackHandler.removeCallbacks(it) }
      gattTimeoutTask = null
      sendError("Failed to write CCCD.")
    }
  }

  /**
   * Called by the session when the update ends, before success or failure is emitted.
   */
  fun resetUpdate() {
    // The GATT connection stays open; only the running flag and the wake lock are cleared.
    otaRunning = false
    releaseWakeLock()
  }

  /**
   * Clearing the field first makes repeated calls no-ops. An unheld lock is just dropped, and
   * exceptions from release are swallowed.
   */
  fun releaseWakeLock() {
    val lock = wakeLock ?: return
    wakeLock = null
    if (!lock.isHeld) return
    runCatching { lock.release() }
  }

  /**
   * Reports "BLE scanner not available." and returns when Bluetooth LE scanning is unavailable.
   */
  fun startScan(adapter: BluetoothAdapter, callback: BluetoothGattCallback) {
    val scanner = adapter.bluetoothLeScanner
    if (scanner == null) {
      sendError("BLE scanner not available.")
      return
    }

    sendEvent(
      "ble_scanning",
      mapOf(
        "service" to serviceUuid.toString(),
        "name" to deviceName,
        "deviceIdHint" to null,
      ),
    )

    val filters = listOf(
      ScanFilter.Builder().setServiceUuid(ParcelUuid(serviceUuid)).build(),
    )
    val settings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      .build()

    // Stops the previous scan callback and cancels its timeout before the new handler is
    // registered.
    stopScan()
    // The result handler and the 15 s timeout task receive this same holder, so a value stored by
    // one can be read by the other.
    val scanState = Ref.ObjectRef<BluetoothDevice?>()
    val resultHandler = ScanResultHandler(null, this, scanState, callback)
    scanCallback = resultHandler

    try {
      scanner.startScan(filters, settings, resultHandler)
    } catch (e: SecurityException) {
      stopScan()
      sendError("Bluetooth permission denied.")
      return
    } catch (e: Exception) {
      stopScan()
      sendError("Failed to start scan: ${e.message ?: "unknown"}.")
      return
    }

    // The timeout is scheduled only after startScan has accepted the callback.
    scanTimeoutTask?.let { scanHandler.removeCallbacks(it) }
    scanTimeoutTask = ConnectTask(this, scanState, callback, 0)
    scanHandler.postDelayed(scanTimeoutTask!!, 15_000)
  }

  /**
   * The timeout is always cancelled. The scan itself is stopped, and scanCallback cleared, only
   * when the adapter, scanner and callback all exist.
   */
  fun stopScan() {
    scanTimeoutTask?.let { scanHandler.removeCallbacks(it) }
    scanTimeoutTask = null
    val adapter = getBluetoothAdapter() ?: return
    val scanner = adapter.bluetoothLeScanner ?: return
    val cb = scanCallback ?: return
    try {
      scanner.stopScan(cb)
    } catch (_: Exception) {}
    scanCallback = null
  }

  /**
   * sendEvent delivers to the sink stored here. onCancel nulls it, so later events are dropped.
   */
  override fun onListen(arguments: Any?, events: EventSink?) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  /**
   * Handles "capabilities", "start", "disconnect" and "listFotFiles". Any other method gets
   * notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: MethodResult) {
    when (call.method) {
      "capabilities" -> {
        val response =
          mapOf(
            "supported" to true,
            "supportsOta" to true,
            "supportsCancel" to true,
            "supportsProgress" to true,
            "supportsBackground" to false,
            "channelReady" to true,
            "platform" to "android",
          )
        result.success(response)
        return
      }
      "start" -> {
        // Arguments of the wrong type read as null instead of throwing. Numeric arguments accept
        // any Number and are truncated by toInt or toLong.
        val args = call.arguments as? Map<*, *>
        val requestedDeviceIdRaw = (args?.get("deviceId") as? String)
        val filePath = args?.get("filePath") as? String
        val requestedPacketSize = (args?.get("packetSize") as? Number)?.toInt()
        val preferWriteNoResponseRequested =
          args?.get("androidPreferWriteNoResponse") as? Boolean
        val requestedNoResponseDelayMs =
          (args?.get("androidNoResponseNextRunDelayMs") as? Number)?.toLong()
        if (filePath.isNullOrBlank()) {
          result.error("invalid_args", "filePath is required", null)
          return
        }

        val file = File(filePath)
        if (!file.exists()) {
          result.error("start_failed", "OTA file not found at path: $filePath", null)
          return
        }

        val adapter = getBluetoothAdapter()
        if (adapter == null) {
          result.error("start_failed", "Bluetooth is not supported on this device.", null)
          return
        }
        if (!adapter.isEnabled) {
          sendEvent("ble_state", mapOf("state" to "poweredOff"))
          result.error("start_failed", "Bluetooth is powered off.", null)
          return
        }

        // Clears the earlier GATT, scan, timers and wake lock before new state is written, so a
        // second "start" does not leave the old connection open.
        resetConnection()

        // For example, 512 becomes 244, 10 becomes 20, and null stays null, which skips the setter
        // below.
        packetSize = requestedPacketSize?.coerceIn(20, 244)
        // Unless the caller asks for no-response writes, the device vendor decides.
        preferWriteNoResponse =
          when {
            preferWriteNoResponseRequested == true -> true
            else -> {
              val manufacturer = Build.MANUFACTURER?.lowercase(Locale.US).orEmpty()
              val brand = Build.BRAND?.lowercase(Locale.US).orEmpty()
              StringUtils.containsVendorName(manufacturer) || StringUtils.containsVendorName(brand)
            }
          }
        // For example, -3 becomes 0, 100 becomes 50, and an absent value becomes 5.
        noResponseDelayMs =
          (requestedNoResponseDelayMs ?: 5L).let { v ->
            when {
              v < 0L -> 0L
              v > 50L -> 50L
              else -> v
            }
          }
        val session = PluginDispatcher(0)

        val size = packetSize
        if (size != null) {
          // The session may not expose a packet-size setter, so it is looked up reflectively.
          val setterName = "setPacketSize"
          // Uses the first public one-argument method with that name. Integer parameters receive
          // the Int, Short parameters receive a Short, and any other type still receives the Int.
          // Reflection failures are swallowed, so the session keeps its own size.
          val method =
            PluginDispatcher::class.java.methods.firstOrNull {
              it.name == setterName && it.parameterTypes.size == 1
            }
          if (method != null) {
            runCatching {
              when (method.parameterTypes[0]) {
                java.lang.Integer.TYPE, java.lang.Integer::class.java -> method.invoke(session, size)
                java.lang.Short.TYPE, java.lang.Short::class.java -> method.invoke(session, size.toShort())
                else -> method.invoke(session, size)
              }
            }
              .onSuccess {
                sendEvent(
                  "debug",
                  mapOf(
                    "step" to "packet_size_applied",
                    "packetSize" to size,
                  ),
                )
              }
          }
        }
        // Both callbacks are attached before the session is published to otaSession.
        session.first = OwnerCallback(2, this)
        session.second = TargetCallback(this, session, 18, false)
        otaSession = session
        // The counters restart for the new run.
        connectAttempts = 0
        writeRetries = 0
        // A lock still held from an earlier run is reused. Otherwise a new partial lock is taken
        // and kept in wakeLock for releaseWakeLock.
        if (wakeLock?.isHeld != true) {
          val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
          if (powerManager != null) {
            val lock =
              powerManager
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "${context.packageName}:fota")
                .apply { setReferenceCounted(false) }
            lock.acquire()
            wakeLock = lock
          }
        }

        // Reads the whole file into memory. On failure, the wake lock is released and the call
        // returns start_failed.
        val bytes =
          try {
            file.readBytes()
          } catch (_: Exception) {
            releaseWakeLock()
            result.error("start_failed", "Failed to read OTA file.", null)
            return
          }

        // The bytes reach the session before any connection or scan begins.
        otaSession?.let { (it.third as plugin.bridge.ProtocolSender).prepare(bytes) }
        otaRunning = true

        try {
          val callback = GattCallbackHandler(this)
          gattCallback = callback

          // An invalid or absent MAC leads to scanning. For example, "aa:bb:cc:dd:ee:ff" passes
          // because it is upper-cased before matching, while "AABBCCDDEEFF" falls back to
          // scanning.
          val deviceId = requestedDeviceIdRaw?.takeIf { isValidMac(it) }
          deviceIdHint = deviceId

          if (deviceId != null) {
            directConnect = true
            val normalized = deviceId.trim().uppercase(Locale.US)
            val device: BluetoothDevice = adapter.getRemoteDevice(normalized)
            sendEvent(
              "ble_connecting",
              mapOf(
                "deviceId" to normalized,
                "direct" to true,
              ),
            )
            // Connects with autoConnect set to false and forces the LE transport.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
          } else {
            directConnect = false
            startScan(adapter, callback)
          }
          // Success only means a connect or scan was started. The outcome arrives later as events.
          result.success(null)
        } catch (e: SecurityException) {
          releaseWakeLock()
          result.error("start_failed", "Bluetooth permission denied.", null)
        } catch (_: IllegalArgumentException) {
          try {
            val callback = GattCallbackHandler(this)
            gattCallback = callback
            startScan(adapter, callback)
            result.success(null)
          } catch (e: Exception) {
            releaseWakeLock()
            result.error("start_failed", "Failed to connect: ${e.message ?: "unknown"}", null)
          }
        } catch (e: Exception) {
          releaseWakeLock()
          result.error("start_failed", "Failed to connect: ${e.message ?: "unknown"}", null)
        }
        return
      }
      "disconnect" -> {
        resetConnection()
        result.success(null)
        return
      }
      "listFotFiles" -> {
        // A linked set keeps the app files directory first and drops a duplicate directory path.
        val dirs = linkedSetOf<String>()
        val appDir = context.filesDir
        dirs.add(appDir.absolutePath)
        // Also searches the app_flutter directory next to filesDir.
        val flutterDir = appDir.parentFile?.let { File(it, "app_flutter") }
        if (flutterDir != null) dirs.add(flutterDir.absolutePath)

        val files = mutableListOf<String>()
        for (path in dirs) {
          val dir = File(path)
          if (!dir.exists() || !dir.isDirectory) continue
          dir.listFiles()
            ?.let { entries -> entries.asSequence().filter { DispatchFunction(0).invoke(it) as Boolean }.map { it.absolutePath }.toList() }
            ?.let { files.addAll(it) }
        }

        // Duplicate paths are removed and the rest sorted lexicographically before they are
        // returned.
        val ordered = files.distinct().sorted()
        result.success(ordered)
        return
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Accepts six colon-separated hex pairs after trimming and upper-casing. The pattern is compiled
   * on every call.
   */
  private fun isValidMac(s: String): Boolean {
    val normalized = s.trim().uppercase(Locale.US)
    return Pattern
      .compile("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")
      .matcher(normalized)
      .matches()
  }

  /**
   * The write uses the characteristic's current write type. useNoResponse only decides whether
   * TimeoutRunnable code 0 is posted after a successful write.
   */
  fun writeChunk(
    characteristic: BluetoothGattCharacteristic,
    gatt: BluetoothGatt,
    useNoResponse: Boolean,
  ) {
    val data = otaBytes ?: return
    // The deprecated value setter pairs with the deprecated writeCharacteristic(characteristic)
    // call below.
    characteristic.value = data
    @Suppress("DEPRECATION")
    val ok =
      try {
        gatt.writeCharacteristic(characteristic)
      } catch (e: SecurityException) {
        sendError("Bluetooth permission denied.")
        false
      } catch (e: Exception) {
        sendError("Failed to write OTA data: ${e.message ?: "unknown"}.")
        false
      }
    // Exceptions count as failures too, so retries go on after an error event. With 6 allowed, the
    // 7th failure in a row reports the final error: a write that goes through starts the count again.
    if (ok) writeRetries = 0
    if (!ok) {
      writeRetries += 1
      sendEvent(
        "debug",
        mapOf(
          "step" to "write_retry",
          "attempt" to writeRetries,
          "bytes" to data.size,
        ),
      )
      // Six retries add at least 6 × 35 = 210 ms before the final error. Each retry resends the
      // same characteristic and payload.
      if (writeRetries <= maxWriteRetries) {
        handler.postDelayed(
          { writeChunk(characteristic, gatt, useNoResponse) },
          35,
        )
      } else {
        sendError("Failed to write OTA data.")
      }
    } else if (useNoResponse) {
      // With the default 5 ms delay, the next step follows about 5 ms after the write has been
      // queued.
      handler.postDelayed(TimeoutRunnable(this, 0), noResponseDelayMs)
    }
  }
}
