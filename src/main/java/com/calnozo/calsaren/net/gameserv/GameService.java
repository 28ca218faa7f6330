/*
 * Bound service that hands each client a Messenger binder for a game session and closes that
 * session when the client unbinds. A bind with the NEGOTIATION action resets the shared state
 * (connection target, remote player mask, player names, peer table, session map) and gets a
 * GameHost; any other bind gets a GameNetHandler. Both kinds are kept in sessions, keyed by
 * action, which onBind, onUnbind and onDestroy share. onDestroy also closes the connection of
 * every peer entry that is not null.
 */
package com.calnozo.calsaren.net.gameserv;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Messenger;
import android.util.SparseArray;

import app.compat.ResourceCompat;
import app.connection.StreamConnection;
import host.GameHost;
import app.calsaren.core.ConnectionTarget;

import java.util.HashMap;

public class GameService extends Service {

    /**
     * Pairs a peer's open connection with the engine and app versions and the capability bits it
     * reported.
     */
    public static class PeerInfo {
        public StreamConnection session;
        public int engineVersion;
        public int appVersion;
        public int capabilities;

        public PeerInfo(StreamConnection session, int engineVersion, int appVersion, int capabilities) {

            this.session = session;
            this.engineVersion = engineVersion;
            this.appVersion = appVersion;
            this.capabilities = capabilities;
        }
    }

    /**
     * getMessenger supplies the binder returned from onBind; close is called when the matching
     * client unbinds or the service is destroyed.
     */
    public interface GameSession {

        public Messenger getMessenger();
        public void close();
    }

    public int sequence = 0;

    public HashMap<String, GameSession> sessions;
    public ConnectionTarget ifData;

    /**
     * It is read on each negotiation bind, and a value of 0 skips the player name extras.
     */
    public int remotePlayersMask;
    public int capabilities;
    public int playerAppVersion;

    public SparseArray<String> playerNames;
    public SparseArray<PeerInfo> peers;

    @Override
    public IBinder onBind(Intent intent) {

        String action = intent.getAction();
        GameSession session;

        if ("com.calnozo.calsaren.net.NEGOTIATION".equals(action)) {

            ifData = (ConnectionTarget) intent.getSerializableExtra("com.calnozo.calsaren.net.IfData");
            remotePlayersMask = intent.getIntExtra("com.calnozo.calsaren.common.RemotePlayersMaskExtra", 0);
            // The version defaults to 20 when the client sends none.
            playerAppVersion = intent.getIntExtra("com.calnozo.calsaren.common.PlayerAppVers", 20);
            capabilities = 0;

            PackageManager packageManager = getPackageManager();
            boolean capable = false;

            // Bit 1 of capabilities marks audio input: it needs the RECORD_AUDIO permission and
            // then a microphone according to hasSystemFeature, which is called through reflection.
            if (ResourceCompat.hasPermission(this, "android.permission.RECORD_AUDIO")) {
                // a microphone is assumed when the feature query fails
                capable = true;
                try {
                    capable = (Boolean) PackageManager.class.getMethod("hasSystemFeature", String.class)
                            .invoke(packageManager, "android.hardware.microphone");
                } catch (Exception e) {
                }
            }

            if (capable) {
                capabilities |= 1;
            }

            // Each negotiation bind replaces these collections with new, empty ones.
            playerNames = new SparseArray<>(3);
            sessions = new HashMap<>(2);
            peers = new SparseArray<>(2);
            String playerNameExtra = "com.calnozo.calsaren.common.PlayerName";

            if (0 != remotePlayersMask) {
                // Names come from the extras with suffixes 0 to 2, and a missing extra leaves that
                // index empty.
                for (int i = 0; i < 3; i++) {
                    String name = intent.getStringExtra(playerNameExtra + i);
                    if (null != name) {
                        playerNames.put(i, name);
                    }
                }
            }

            session = new GameHost(this, intent);

        } else {
            session = new GameNetHandler(this);
            // Every other action, or none, is stored under the GAME key, as onUnbind looks it up.
            action = "com.calnozo.calsaren.net.GAME";
        }

        // sessions exists only after a negotiation bind, so a game session bound before one is
        // returned but not stored.
        if (null != sessions) {
            sessions.put(action, session);
        }
        return session.getMessenger().getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        String tag = intent.getAction();
        if (!"com.calnozo.calsaren.net.NEGOTIATION".equals(tag)) {
            tag = "com.calnozo.calsaren.net.GAME";
        }

        GameSession session = (null == sessions) ? null : sessions.get(tag);
        if (null != session) {
            session.close();
            sessions.remove(tag);
        }

        // Returning false means onRebind is not called, so a later bind goes through onBind again.
        return false;
    }

    @Override
    @SuppressLint("InlinedApi")
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        if (null != sessions) {
            for (String key : sessions.keySet()) {
                GameSession session = sessions.get(key);
                if (null != session) {
                    session.close();
                }
            }
            sessions.clear();
            // Setting sessions to null makes a later onUnbind find no session to close.
            sessions = null;
        }

        if (null != peers) {

            int count = peers.size();

            // Null entries are skipped, and each other peer's connection is closed.
            for (int i = 0; i < count; i++) {

                PeerInfo element = peers.valueAt(i);
                if (null == element)
                    continue;

                StreamConnection connection = element.session;
                connection.close();
            }
        }

        super.onDestroy();
    }
}
