// Stand-in for the LibVLC Android API that VLCPlayer calls; it decodes nothing. See README.md.
package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

public class MediaList {
    final List<Media> mItems = new ArrayList<>();

    public MediaList(LibVLC libVLC) {
    }

    public void add(Media media) {
        mItems.add(media);
    }
}
