/*
 * Calls each WeldaNia plugin method by name through Js.call on a fresh Robolectric
 * IdeaViewActivity, as the page's JavaScript would. It checks what the call resolves or rejects
 * with, and what the plugin starts: activities for a result, permission requests, content-resolver
 * inserts, Bluetooth discovery and RFCOMM sockets. The start method builds the activity before
 * every test, and release cancels both Bluetooth links after every test. The pick helper answers
 * the file chooser with registered bytes, and workbook builds those bytes as xlsx with Apache POI.
 * The link helper runs one connect, receive, send and cancel script for the meter link and for the
 * printer link.
 */
package com.weldania.plugins.cm

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import com.garledor.weldania.IdeaViewActivity
import com.garledor.weldania.Js
import com.garledor.weldania.JsCall
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID

/** The plugin's jobs, called by name through the Capacitor bridge as the app's JavaScript calls them. */
@RunWith(RobolectricTestRunner::class)
class WeldaNiaTest {
    private lateinit var activity: IdeaViewActivity
    /**
     * Read on each access, so it is always the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        activity = Js.start()
    }

    @After
    fun release() {
        // These calls also run after tests that never connected, so both cancel methods have to
        // accept a missing link.
        Js.call(activity, "cancelConnect")
        Js.call(activity, "cancelPrinterConnect")
    }

    /**
     * Grants are made on the application's shadow. A test that skips this starts without runtime
     * permissions, and the ask-first tests rely on that.
     */
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** The next activity started for a result with that action (permission requests are started activities too). */
    private fun started(action: String) =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == action }


    @Test
    fun backHomeStartsTheHomeScreen() {
        Js.call(activity, "backHome")
        // backHome uses a plain start, not a start for a result, so it is read from
        // nextStartedActivity.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun scanQRCodeOpensTheScannerAndReturnsItsValue() {
        grant(Manifest.permission.CAMERA)
        val scan = Js.call(activity, "scanQRCode")
        val started = started("com.weldania.scan")!!
        assertEquals(WeldaNia.RC_CAMERA, started.requestCode)
        // Resolving the intent through the package manager shows that the manifest maps the
        // com.weldania.scan action to the barcode CaptureActivity.
        val scanner = activity.packageManager.resolveActivity(started.intent, 0)!!
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.activityInfo.name)
        // The result goes to the activity under the request code of the started intent, and the
        // call resolves with its SCAN_RESULT extra.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "QR-42"))
        assertEquals("QR-42", scan.results.single().getString("value"))
    }

    @Test
    fun scanQRCodeAsksForTheCameraFirst() {
        // Without the camera grant the plugin only asks for permission. The answer is delivered by
        // calling onRequestPermissionsResult directly with the plugin's request code.
        val denied = Js.call(activity, "scanQRCode")
        assertEquals(WeldaNia.RC_CAMERA, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(WeldaNia.RC_CAMERA, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("User denied permission"), denied.errors)
        assertEquals(null, started("com.weldania.scan"))

        Js.call(activity, "scanQRCode")
        // The grant is set before the callback so that the shadow's permission state matches the
        // granted result.
        grant(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(WeldaNia.RC_CAMERA, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(WeldaNia.RC_CAMERA, started("com.weldania.scan")!!.requestCode)
    }

    private fun pick(ext: String?, bytes: ByteArray): JsCall {
        val picker = Js.call(activity, "CMFilePicker", JSObject().put("ext", ext))
        val started = started(Intent.ACTION_GET_CONTENT)!!
        // Each ext gets its own uri through its hash, and a null ext hashes to 0 in Kotlin.
        // Registering the stream makes the resolver return these bytes when the uri is opened.
        val uri = Uri.parse("content://picker/file/" + ext.hashCode())
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        return picker
    }

    private fun workbook(vararg rows: List<Any>): ByteArray {
        val book = XSSFWorkbook()
        val sheet = book.createSheet()
        // Row numbers follow list positions. An empty list skips createRow and so leaves a gap row
        // in the sheet.
        rows.forEachIndexed { r, values ->
            if (values.isEmpty()) return@forEachIndexed
            val row = sheet.createRow(r)
            values.forEachIndexed { c, v ->
                val cell = row.createCell(c)
                when {
                    // Numbers are stored as doubles, and strings starting with "=" as formulas
                    // without the "=". Every other string is stored as text, and any other type
                    // fails the cast.
                    v is Number -> cell.setCellValue(v.toDouble())
                    (v as String).startsWith("=") -> cell.cellFormula = v.substring(1)
                    else -> cell.setCellValue(v)
                }
            }
        }
        return ByteArrayOutputStream().also { book.write(it) }.toByteArray()
    }

    @Test
    fun filePickerReadsTextFiles() {
        // "\r\n" becomes "\n" and a newline is added after the last line: "a,b\r\nc" gives
        // "a,b\nc\n".
        val picked = pick("my.colors", "a,b\r\nc".toByteArray())
        val result = picked.results.single()
        assertEquals("a,b\nc\n", result.getString("content"))
        assertTrue(result.getString("url")!!.startsWith("content://picker/"))
    }

    @Test
    fun filePickerParsesWorkbooksAndRejectsOtherFiles() {
        // An uppercase extension after two dots still counts as a workbook. Of the three rows, two
        // come back, so the header row is dropped.
        val sheet = pick("x.y.SHEET", workbook(listOf("name", "value"), listOf("red", 5, "=B2*2"), listOf("blue"))).results.single()
        val rows = JSONArray(sheet.getString("content"))
        assertEquals(2, rows.length())
        assertEquals(56, rows.getJSONArray(0).length())
        // The number comes back as "5.0", and the formula B2*2, with B2 = 5, comes back as "10.0".
        // The fourth cell was never written, so it is "".
        assertEquals(listOf("red", "5.0", "10.0", ""), (0..3).map { rows.getJSONArray(0).getString(it) })
        assertEquals("blue", rows.getJSONArray(1).getString(0))
        // The empty second row still yields an output row, with "" as its first cell.
        val gap = JSONArray(pick("a.sheet", workbook(listOf("name"), emptyList(), listOf("red"), listOf("blue"))).results.single().getString("content"))
        assertEquals(listOf("", "red", "blue"), (0..2).map { gap.getJSONArray(it).getString(0) })

        // A workbook that holds only its header row is rejected with "parse err".
        assertEquals(listOf("parse err"), pick("a.sheet", workbook(listOf("header"))).errors)
        assertEquals(listOf("select file type error"), pick("a.txt", "x".toByteArray()).errors)
        assertEquals(listOf("ext is empty"), pick("", "x".toByteArray()).errors)
        assertEquals(listOf("ext is empty"), pick(null, "x".toByteArray()).errors)
        // Extensions are matched regardless of case. trim drops the newline that text results end
        // with.
        assertEquals("q", pick("B.QTX", "q".toByteArray()).results.single().getString("content")!!.trim())
    }

    @Test
    fun savePhotoWritesAJpegToDcim() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // NO_WRAP keeps the Base64 on one line inside the data URL.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val resolver = shadowOf(activity.contentResolver)
        val jpeg = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg) // Robolectric answers the first insert with .../1

        val saved = Js.call(activity, "savePhoto", JSObject().put("dataUrl", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)))
        assertEquals(1, saved.results.size)
        // A JPEG starts with FF D8, so the PNG was re-encoded. The mask with 0xFF is needed
        // because Kotlin bytes are signed.
        assertEquals(listOf(0xFF, 0xD8), jpeg.toByteArray().take(2).map { it.toInt() and 0xFF })
        assertEquals("DCIM/", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        val bad = Js.call(activity, "savePhoto", JSObject().put("dataUrl", "data:image/png;base64,bm90IGFuIGltYWdl"))
        assertEquals(listOf("save fail"), bad.errors)
    }

    @Test
    fun savePhotoAsksForStorageFirst() {
        // "x" is not a data URL, but the permission request comes first, so only the request code
        // and the denial are checked.
        val call = Js.call(activity, "savePhoto", JSObject().put("dataUrl", "x"))
        assertEquals(WeldaNia.RC_WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(WeldaNia.RC_WRITE_EXTERNAL_STORAGE, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("User denied permission"), call.errors)
    }

    @Test
    fun locationSettingOpensTheSettings() {
        Js.call(activity, "locationSetting")
        assertEquals(12, started(Settings.ACTION_LOCATION_SOURCE_SETTINGS)!!.requestCode)
    }

    @Test
    fun discoveryReportsNamedClassicDevicesOnly() {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The listener is added before initBluetooth and startDiscovery, so every found event
        // reaches the list.
        val found = Js.listen(activity, "devicesFound")
        Js.call(activity, "initBluetooth")
        Js.call(activity, "startDiscovery")
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)

        // Sets the name, type and bond state on the adapter's remote device and broadcasts
        // ACTION_FOUND. It then idles the main looper so the receiver runs before the next device.
        fun device(address: String, name: String?, type: Int, bond: Int) {
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(device).setType(type)
            shadowOf(device).setBondState(bond)
            activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
            shadowOf(Looper.getMainLooper()).idle()
        }
        device("00:11:22:33:44:01", "Meter", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_BONDED)
        device("00:11:22:33:44:02", "Dual", BluetoothDevice.DEVICE_TYPE_DUAL, BluetoothDevice.BOND_BONDING)
        device("00:11:22:33:44:03", "Beacon", BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_NONE)
        device("00:11:22:33:44:04", null, BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_NONE)
        // The LE-only device and the unnamed classic device are dropped. isBond is true for the
        // bonded device and absent, not false, for the bonding one.
        assertEquals(listOf("Meter", "Dual"), found.map { it.getString("name") })
        assertEquals(true, found[0].getBool("isBond"))
        assertFalse(found[1].has("isBond"))

        Js.call(activity, "cancelDiscovery")
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering)
        Js.call(activity, "releaseBluetooth")
        // After releaseBluetooth a found broadcast no longer reaches the listener, so the count
        // stays at 2.
        device("00:11:22:33:44:05", "Late", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_NONE)
        assertEquals(2, found.size)
    }

    /** One SPP link (meter or printer): connect, receive, send (low 8 bits), state, cancel. */
    private fun link(connect: String, isConnect: String, send: String, cancel: String, address: String) {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Clears socket state left from earlier tests. The socket extracted below is then the one
        // Robolectric also hands to the plugin, whatever the UUID.
        ShadowBluetoothDevice.reset()
        val received = Js.listen(activity, "dataReceive")
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName("CM-700")
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
        val socket = Shadow.extract<ShadowBluetoothSocket>(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))

        val connected = Js.call(activity, connect, JSObject().put("address", address))
        // The connect completes off the main thread, so waitFor polls for up to 10 s instead of
        // relying on idle.
        Js.waitFor { connected.results.isNotEmpty() }
        // isBond is false because the bond state was set to NONE.
        assertEquals(listOf("CM-700", address, false), connected.results.single().let { listOf(it.getString("name"), it.getString("address"), it.getBool("isBond")) })
        assertEquals(true, Js.call(activity, isConnect).results.single().getBool("isConnect"))

        // Bytes written to the feeder reach the plugin's reader and keep their sign, so the -1
        // byte arrives as -1 in receiveData.
        socket.inputStreamFeeder.write(byteArrayOf(5, -1, 7))
        socket.inputStreamFeeder.flush()
        Js.waitFor { received.isNotEmpty() }
        assertEquals("[5,-1,7]", received.single().getJSONArray("receiveData").toString())

        // Only the low 8 bits of each value are sent: 1 stays 1, 255 becomes the byte -1, 256
        // becomes 0, and 300 becomes 300 - 256 = 44.
        assertEquals(1, Js.call(activity, send, JSObject().put("data", JSArray(listOf(1, 255, 256, 300)))).results.size)
        val sent = ByteArray(4).also { socket.outputStreamSink.read(it) }
        assertArrayEquals(byteArrayOf(1, -1, 0, 44), sent)
        assertEquals(listOf("data is null"), Js.call(activity, send, JSObject().put("data", JSArray())).errors)

        Js.call(activity, cancel)
        assertEquals(false, Js.call(activity, isConnect).results.single().getBool("isConnect"))
        // After cancel a send is rejected, and only the count of errors is checked. A connect
        // without an address is rejected with "address error".
        assertEquals(1, Js.call(activity, send, JSObject().put("data", JSArray(listOf(1)))).errors.size)
        assertEquals(listOf("address error"), Js.call(activity, connect, JSObject()).errors)
    }

    @Test
    fun meterLink() = link("connect", "isConnect", "sendData", "cancelConnect", "00:11:22:33:44:55")

    @Test
    fun printerLink() = link("connectPrinter", "isPrinterConnect", "sendPrinterData", "cancelPrinterConnect", "00:11:22:33:44:66")

    @Test
    fun connectErrorsReachTheCall() {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val address = "00:11:22:33:44:77"
        // Robolectric hands out one socket: closed, it refuses to connect
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID()).close()
        val call = Js.call(activity, "connect", JSObject().put("address", address))
        // The error arrives from the background connect, so the test waits for it. After that the
        // link reports that it is not connected.
        Js.waitFor { call.errors.isNotEmpty() }
        assertEquals(false, Js.call(activity, "isConnect").results.single().getBool("isConnect"))
    }

    @Test
    fun onAgreementRequestsLocationAndStorage() {
        Js.call(activity, "onAgreement", JSObject().put("isAgree", true))
        // Robolectric records requestPermissions as an activity started for a result. Its names
        // extra holds coarse location, fine location and storage, in that order, in one request.
        val asked = started("android.content.pm.action.REQUEST_PERMISSIONS")!!.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList()
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked)
    }
}
