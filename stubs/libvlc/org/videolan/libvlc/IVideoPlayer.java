// Stand-in for the LibVLC Android API that VLCPlayer calls; it decodes nothing. See README.md.
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
