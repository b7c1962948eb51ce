// Stand-in for GPUImage 1.3.0's GPUImageFilter, the pass-through shader filter; the GPUImage
// stand-in renders nothing, so a filter only carries its settings.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
