// Stand-in for GPUImage 1.3.0's GPUImageNormalBlendFilter (second input drawn over the first); the
// GPUImage stand-in renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageNormalBlendFilter extends GPUImageTwoInputFilter {
}
