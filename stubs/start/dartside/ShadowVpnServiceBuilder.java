// Stand-in for the tun device: under Robolectric the real VpnService.Builder can't build one, so
// this shadow takes the address and route as given and establish() hands out a descriptor on a
// temporary file.
package dartside;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
