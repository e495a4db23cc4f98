/*
 * Sends UDP datagrams to one peer for push-to-talk audio. connectToSocket resolves the host, opens
 * and connects a DatagramSocket and builds the ping and PTT_UP payloads, while the public send
 * methods only queue messages for a dedicated HandlerThread. That one looper thread does every
 * send and every close in the order the messages were queued, so packets leave in the order they
 * were submitted and senders never block on the network. The socket, destination and payload
 * fields are written by the connecting thread and read on the handler thread. Results reach the
 * owner through SocketManagerCallbacks, from either thread.
 */
package com.briralio.mobileptt.audio;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.briralio.mobileptt.helpers.ByteHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SocketManager {
    private static final String TAG = "SocketManager";

    private final SocketManagerHandler socketManagerHandler;
    private final HandlerThread handlerThread;
    private final SocketManagerCallbacks callbacks;

    /**
     * Replaced on each successful connect, and set to null on the handler thread only when a
     * queued DISCONNECT closes the socket that is still current.
     */
    DatagramSocket socket;
    InetSocketAddress destination;
    private byte[] pingMessage;
    private byte[] pttUpMessage;
    /**
     * Reset to false on every exit path of connectToSocket, including both failure returns.
     */
    private boolean connecting;

    public SocketManager(SocketManagerCallbacks socketManagerCallbacks) {
        callbacks = socketManagerCallbacks;

        handlerThread = new HandlerThread("PttService.HandlerThread");
        handlerThread.start();
        // The thread is started first because the handler needs its looper, and getLooper waits
        // until that looper is ready.
        socketManagerHandler = new SocketManagerHandler(handlerThread.getLooper());
    }

    public void sendPing() {
        socketManagerHandler.sendEmptyMessage(SocketManagerHandler.PING);
    }

    /**
     * The array travels in the message Bundle under the key PACKET, the same key the handler
     * reads, and is sent later on the handler thread.
     */
    public void sendPacket(byte [] packets) {
        Bundle b = new Bundle();
        b.putByteArray("PACKET", packets);
        Message msg = new Message();
        msg.what = SocketManagerHandler.PACKET;
        msg.setData(b);
        socketManagerHandler.sendMessage(msg);
    }

    public void sendPttUp() {
        socketManagerHandler.sendEmptyMessage(SocketManagerHandler.PTT_UP);
    }

    private final class SocketManagerHandler extends Handler {
        /**
         * Time of the previous PACKET send, used only for the log. It starts at 0, so the first
         * log line shows the whole epoch time in milliseconds as the gap.
         */
        private long lastPacket;
        private static final int PING = 100;
        private static final int PACKET = 101;
        private static final int PTT_UP = 102;
        private static final int DISCONNECT = 103;

        public SocketManagerHandler(Looper looper) {
            super(looper);
            // The sending thread gets the audio priority, not the thread that constructs
            // SocketManager.
            android.os.Process.setThreadPriority(handlerThread.getThreadId(), android.os.Process.THREAD_PRIORITY_AUDIO);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null socket or an IOException is reported as socketConnectionFailed, but an
            // IllegalArgumentException is only logged as offline.
            if (msg.what == PING) {
                try {
                    Log.v(TAG, "Sending PING");

                    DatagramPacket pingPacket = new DatagramPacket(pingMessage, pingMessage.length, destination);

                    if (socket != null){
                        socket.send(pingPacket);
                    } else {
                        Log.w(TAG, "Socket null");
                        callbacks.socketConnectionFailed();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Failed to send packet", e);
                    callbacks.socketConnectionFailed();
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Failed to send packet: offline", e);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send packet", e);
                }
            }
            // Unlike PING and PTT_UP, an IllegalArgumentException here is also reported through
            // socketConnectionFailed.
            if (msg.what == PACKET) {
                try {
                    byte[] packets = msg.getData().getByteArray("PACKET");
                    DatagramPacket packet = new DatagramPacket(packets, packets.length, destination);

                    long now = System.currentTimeMillis();
                    Log.v(TAG, "Sending: " + packets.length + "bytes, " + (now - lastPacket) + "ms");
                    lastPacket = now;
                    if (socket != null){
                        socket.send(packet);
                    } else {
                        callbacks.socketConnectionFailed();
                    }
                } catch(IllegalArgumentException | IOException e) {
                    Log.w(TAG, "Failed to send packet", e);
                    callbacks.socketConnectionFailed();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send packet", e);
                }
            }
            if (msg.what == PTT_UP) {
                try {
                    Log.v(TAG, "Sending PTT_UP");
                    // pttUpMessage stays null until a connect has completed, and until then PTT_UP
                    // sends nothing and reports nothing.
                    if (pttUpMessage != null) {

                        DatagramPacket pttUpPacket = new DatagramPacket(pttUpMessage, pttUpMessage.length, destination);

                        if (socket != null){
                            socket.send(pttUpPacket);
                        } else {
                            Log.w(TAG, "Socket null");
                            callbacks.socketConnectionFailed();
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Failed to send packet", e);
                    callbacks.socketConnectionFailed();
                }
                catch (IllegalArgumentException e) {
                    Log.w(TAG, "Failed to send packet: offline", e);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send packet", e);
                }
            }
            if (msg.what == DISCONNECT) {
                try {
                    // socketDisconnecting is called for every DISCONNECT, even one queued while no
                    // socket was open.
                    callbacks.socketDisconnecting();
                    Log.v(TAG, "Socket DISCONNECTING");
                    // Only the socket of the moment the disconnect was queued is closed, so a
                    // connect that follows keeps its new socket.
                    DatagramSocket queuedSocket = (DatagramSocket) msg.obj;
                    if (queuedSocket != null) {
                        queuedSocket.close();
                        Log.v(TAG, "Socket DISCONNECT");
                        if (socket == queuedSocket) socket = null;
                    }
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Failed to socketDisconnecting", e);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to socketDisconnecting", e);
                }
            }
        }
    }

    /**
     * Runs on the caller's thread, so name resolution and socket setup block the caller. It
     * returns without doing anything while connecting is true.
     */
    public synchronized void connectToSocket(String pingMessage, String host, int port, int timeout, int pttUpMessage){
        if (!connecting){
            connecting = true;
            Log.v(TAG, "connectToSocket: " + host + ":" + port);
            // The ping payload is one zero byte followed by the text's bytes in the platform
            // default charset, so "abc" gives 4 bytes: 0x00 and then the three letters.
            this.pingMessage = ByteHelper.prependByte(pingMessage.getBytes(), new byte[] { 0x0 });

            try {
                // This only queues a DISCONNECT of the current socket for the handler thread. The
                // close has not happened when this call returns.
                disconnectIfConnected();

                // Construction resolves the host. A port outside 0 to 65535 throws
                // IllegalArgumentException, which the catch below turns into
                // socketConnectionFailed.
                destination = new InetSocketAddress(host, port);

                InetAddress theAddress = destination.getAddress();
                // An unresolvable host leaves the address null. The disconnect has already been
                // queued on this path, so the old socket is closed anyway.
                if (theAddress == null) {
                    connecting = false;
                    Log.w(TAG, "Address null");
                    callbacks.socketConnectionFailed();
                    return;
                }

                socket = new DatagramSocket();

                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                // The timeout applies only to blocking receives on this socket, which the owner
                // gets through socketConnected. Sends here do not wait on it.
                socket.setSoTimeout(timeout);
                // Connecting ties the socket to this one peer, which is the same destination every
                // queued packet is addressed to.
                socket.connect(theAddress, destination.getPort());
            } catch (Exception e) {
                connecting = false;
                Log.w(TAG, "Failed to create socket", e);
                callbacks.socketConnectionFailed();
                return;
            }

            connecting = false;
            if (socket != null) {
                // The port is narrowed to a short and written big-endian, so 5000 becomes 0x13
                // 0x88 and the PTT_UP payload is 0x04, 0x13, 0x88. Larger values keep only their
                // low 16 bits.
                byte[] overridePttPort = ByteHelper.shortToBytes((short) pttUpMessage);
                this.pttUpMessage = new byte[] { 0x04, overridePttPort[0], overridePttPort[1] };
                Log.v(TAG, "socketConnected: " + host + ":" + port);
                callbacks.socketConnected(socket);
            } else {
                Log.w(TAG, "socketConnectionFailed: " + host + ":" + port);
                callbacks.socketConnectionFailed();
            }
        }
    }

    public synchronized void disconnectIfConnected() {
        Log.v(TAG, "disconnectIfConnected");

        // The DISCONNECT is queued behind any pending sends, so packets already queued still go
        // out before the close.
        socketManagerHandler.obtainMessage(SocketManagerHandler.DISCONNECT, socket).sendToTarget();
    }

    /**
     * socketConnected and connect failures arrive on the thread calling connectToSocket. Send
     * failures and socketDisconnecting arrive on the handler thread.
     */
    public interface SocketManagerCallbacks {
        void socketConnected(DatagramSocket socket);
        void socketConnectionFailed();
        void socketDisconnecting();
    }
}
