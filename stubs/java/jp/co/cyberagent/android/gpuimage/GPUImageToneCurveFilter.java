// Stand-in for GPUImage 1.3.0's GPUImageToneCurveFilter. It reads a curve file as the library does
// (big-endian shorts: version, curve count, then per curve a point count and output/input pairs
// 0..255; curves 0-3 are composite, red, green, blue) and keeps the points; the GPUImage stand-in
// renders nothing.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import java.io.IOException;
import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {
    private PointF[][] curves = new PointF[4][];

    public void setFromCurveFileInputStream(InputStream input) {
        try {
            readShort(input);
            int count = readShort(input);
            for (int i = 0; i < count; i++) {
                PointF[] points = new PointF[readShort(input)];
                for (int j = 0; j < points.length; j++) {
                    int y = readShort(input);
                    int x = readShort(input);
                    points[j] = new PointF(x / 255f, y / 255f);
                }
                if (i < curves.length) {
                    curves[i] = points;
                }
            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private short readShort(InputStream input) throws IOException {
        return (short) (input.read() << 8 | input.read());
    }
}
