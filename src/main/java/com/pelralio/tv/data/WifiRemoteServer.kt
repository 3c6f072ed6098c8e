/*
 * Serves the phone remote over a plain socket. An accept loop runs on its own thread and hands
 * each connection to a fresh thread. That thread reads the request line, the headers up to the
 * blank line (keeping only Content-Length) and, when the query has no cmd, a body. start and stop
 * are synchronized around the one server socket, and registerActivity and unregisterActivity tell
 * bringAppToFront whether the app must be launched before a command is emitted. start must run
 * before any command can arrive.
 */
package com.pelralio.tv.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.pelralio.tv.MainActivity
import java.lang.ref.WeakReference
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Small HTTP server on the local network for the phone remote. A request such as
 * `GET /command?cmd=PLAY_TV:3` (or a POST whose body is the command) is answered "OK" and the
 * command is emitted on [commandFlow], which RemoteCommandCollector carries out.
 */
object WifiRemoteServer {
    /**
     * Log tag, which is also the name of the accept thread.
     */
    private const val TAG = "WifiRemoteServer"
    /**
     * The fixed port that the phone sends its requests to.
     */
    const val PORT = 8765

    /**
     * With no replay, a command emitted while nothing collects is lost. While collectors are slow,
     * up to 16 commands wait in the buffer; past that, tryEmit returns false and the command is
     * dropped.
     */
    private val _commandFlow = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val commandFlow: SharedFlow<String> = _commandFlow.asSharedFlow()

    /**
     * Non-null only while listening; guarded by the synchronized start and stop.
     */
    private var serverSocket: ServerSocket? = null
    private var appContext: Context? = null
    /**
     * Weak, so a destroyed activity is not kept alive by this object.
     */
    private var activityRef: WeakReference<Activity>? = null

    /** A second start while running keeps the server that is already listening. */
    @Synchronized
    fun start(context: Context) {
        // Refreshed on every call, even when the server is already running.
        appContext = context.applicationContext
        if (serverSocket != null) return
        val socket = try {
            // When the port is taken the error is logged and serverSocket stays null, so a later
            // start tries again.
            ServerSocket(PORT)
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo abrir el puerto $PORT", e)
            return
        }
        serverSocket = socket
        // stop closes the socket: accept then throws, isClosed is true, nothing is logged and the
        // loop ends.
        Thread({
            while (!socket.isClosed) {
                try {
                    val client = socket.accept()
                    // One thread per client, so a slow client does not hold up the next accept.
                    Thread { handle(client) }.start()
                } catch (e: Exception) {
                    if (!socket.isClosed) Log.e(TAG, "Error aceptando conexión", e)
                }
            }
        }, TAG).start()
    }

    @Synchronized
    fun stop() {
        try {
            serverSocket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Cleared so that the next start opens a new socket.
        serverSocket = null
    }

    fun registerActivity(activity: Activity) {
        // Called by the foreground activity; while it is alive, commands do not relaunch the app.
        activityRef = WeakReference(activity)
    }

    fun unregisterActivity() {
        // Clearing it makes the next command bring the app to the front.
        activityRef = null
    }

    private fun handle(client: Socket) {
        // use closes the socket on every path, including the early returns.
        client.use { s ->
            val input = s.getInputStream().bufferedReader()
            // A connection that sends nothing gets no reply.
            val requestLine = input.readLine() ?: return
            var contentLength = 0
            // Headers end at the blank line, or at end of stream when the client stops early.
            while (true) {
                val header = input.readLine() ?: break
                if (header.isEmpty()) break
                if (header.startsWith("Content-Length:", ignoreCase = true)) {
                    // A value that is not a number counts as 0, and then no body is read.
                    contentLength = header.substringAfter(':').trim().toIntOrNull() ?: 0
                }
            }
            // The target is the second token of the request line; "GET /command?cmd=PLAY_TV%3A3
            // HTTP/1.1" gives the query "cmd=PLAY_TV%3A3".
            val query = requestLine.split(" ").getOrElse(1) { "" }.substringAfter('?', "")
            // The first cmd parameter wins, and the path itself is not checked.
            val fromQuery = query.split('&').firstOrNull { it.startsWith("cmd=") }?.substringAfter("cmd=")
            val command = if (fromQuery != null) {
                // URLDecoder also turns "+" into a space: "PLAY_TV%3A3" becomes "PLAY_TV:3".
                URLDecoder.decode(fromQuery, "UTF-8")
            } else {
                val body = CharArray(contentLength)
                var read = 0
                // Reads until contentLength characters have arrived or the stream ends; read keeps
                // the count that actually came.
                while (read < contentLength) {
                    val n = input.read(body, read, contentLength - read)
                    if (n < 0) break
                    read += n
                }
                String(body, 0, read)
            }.trim().uppercase()

            // An empty command gets 400 and is not emitted.
            val ok = command.isNotEmpty()
            if (ok) {
                // The app is brought to the front before the emit, so a screen can exist to act on
                // the command.
                bringAppToFront()
                _commandFlow.tryEmit(command)
            }
            val status = if (ok) "200 OK" else "400 Bad Request"
            val answer = if (ok) "OK" else "Falta el comando"
            // The length is counted in UTF-8 bytes, to match the body that is written.
            s.getOutputStream().write(
                "HTTP/1.1 $status\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: ${answer.toByteArray().size}\r\nConnection: close\r\n\r\n$answer".toByteArray()
            )
        }
    }

    /** With no activity in the foreground, the app is opened so the command has a screen to act on. */
    private fun bringAppToFront() {
        // Nothing can be launched before start has stored a context.
        val context = appContext ?: return
        // A live registered activity means the app is already showing.
        if (activityRef?.get() != null) return
        try {
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
