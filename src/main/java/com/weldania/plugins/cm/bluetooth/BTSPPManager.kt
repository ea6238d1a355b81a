/*
 * connect and connectPrinter both go through open, each passing a setter for its own socket field;
 * open connects and then keeps reading on its thread, send and sendPrinter write to whichever
 * socket is stored, and the cancel calls close it, which ends that link's read loop. The fields
 * are volatile because the reading thread sets them while other threads read them.
 */
package com.weldania.plugins.cm.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.IntentFilter
import android.util.Log
import java.io.IOException
import java.util.UUID

/**
 * Two independent Bluetooth SPP links through the default adapter: the colour meter and the
 * printer. Connecting and reading run on a background thread, so the callbacks come from it.
 */
object BTSPPManager {
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    @Volatile
    private var socket: BluetoothSocket? = null
    @Volatile
    private var printerSocket: BluetoothSocket? = null

    /**
     * Matches ACTION_FOUND, the broadcast the adapter sends for each device it finds after
     * startDiscovery.
     */
    val bluetoothFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)

    fun startDiscovery() {
        adapter.startDiscovery()
    }

    fun cancelDiscovery() {
        adapter.cancelDiscovery()
    }

    fun connect(address: String, callback: OnConnectCallBack) = open(address, callback) { socket = it }

    fun isConnect() = socket?.isConnected == true

    @Throws(IOException::class)
    fun cancelConnect() {
        socket?.close()
        socket = null
    }

    @Throws(IOException::class)
    fun send(bytes: ByteArray) = write(socket, bytes)

    fun connectPrinter(address: String, callback: OnConnectCallBack) = open(address, callback) { printerSocket = it }

    fun isPrinterConnect() = printerSocket?.isConnected == true

    @Throws(IOException::class)
    fun cancelPrinterConnect() {
        printerSocket?.close()
        printerSocket = null
    }

    @Throws(IOException::class)
    fun sendPrinter(bytes: ByteArray) = write(printerSocket, bytes)

    /**
     * A missing socket becomes an IOException; the bytes are written on the caller's thread.
     */
    private fun write(socket: BluetoothSocket?, bytes: ByteArray) {
        (socket ?: throw IOException("bluetooth not connected")).outputStream.write(bytes)
    }

    /**
     * Connects off the main thread; once connected the socket is kept through [keep], the device
     * reported, and every chunk read handed to onReceiveBytes until the stream ends or is closed.
     */
    private fun open(address: String, callback: OnConnectCallBack, keep: (BluetoothSocket) -> Unit) {
        // An ongoing discovery scan slows an RFCOMM connect, so it is stopped first.
        adapter.cancelDiscovery()
        Thread {
            val device: BluetoothDevice
            val s: BluetoothSocket
            try {
                device = adapter.getRemoteDevice(address)
                s = device.createRfcommSocketToServiceRecord(SPP_UUID)
                s.connect()
            } catch (e: Exception) {
                callback.onConnectError(e.message ?: "connect error")
                // On failure nothing is stored, so the field keeps whatever socket it held before.
                return@Thread
            }
            // Stored before onConnectSuccess so that send and isConnect already work inside that
            // callback.
            keep(s)
            callback.onConnectSuccess(device)
            // read fills at most 1024 bytes of this reused buffer; copyOf(len) gives each callback
            // its own array of exactly the bytes read, so a 5-byte read yields a 5-byte array.
            val buffer = ByteArray(1024)
            try {
                while (true) {
                    val len = s.inputStream.read(buffer)
                    if (len < 0) break
                    callback.onReceiveBytes(buffer.copyOf(len))
                }
            } catch (e: IOException) {
                // Closing the socket through a cancel call makes read throw, and the loop ends
                // here.
                Log.d("deep", "read end: ${e.message}")
            }
        }.start()
    }

    interface OnConnectCallBack {
        fun onConnectSuccess(device: BluetoothDevice)
        fun onConnectError(msg: String)
        fun onReceiveBytes(bytes: ByteArray)
    }
}
