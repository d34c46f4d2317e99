// Stand-in for the LibVLC Android API that VLCPlayer calls; it decodes nothing. See README.md.
package org.videolan.libvlc;

public class Media {
    final String mLocation;

    public Media(LibVLC libVLC, String location) {
        mLocation = location;
    }
}
