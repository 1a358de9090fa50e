package vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

import v2ray.V2rayCore;

/**
 * Builds the tun device and runs the core on it with the config from the start intent; a start
 * while the core runs restarts it with the new config.
 */
public class V2rayVpnService extends VpnService {

    public static final String EXTRA_CONFIG = "config";

    private ParcelFileDescriptor tun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnManager manager = VpnManager.getInstance();
        try {
            if (tun == null) {
                tun = new Builder()
                        .addAddress("10.10.10.1", 32)
                        .addRoute("0.0.0.0", 0)
                        .setSession("bgtunnel")
                        .establish();
            }
            // A null descriptor means the app holds no VPN consent.
            if (tun == null) {
                throw new IllegalStateException("VPN consent not granted");
            }
            V2rayCore.stop();
            V2rayCore.start(intent.getStringExtra(EXTRA_CONFIG), tun.getFd());
            manager.setState(VpnManager.STATE_CONNECTED);
        } catch (Exception e) {
            Log.e("VPNApp", "Error starting the core", e);
            manager.setState(VpnManager.STATE_DISCONNECTED);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        V2rayCore.stop();
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                Log.e("VPNApp", "Error closing the tun", e);
            }
            tun = null;
        }
        super.onDestroy();
    }
}
