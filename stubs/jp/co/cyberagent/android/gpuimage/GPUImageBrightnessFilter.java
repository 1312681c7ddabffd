// Stand-in for the GL image library's brightness filter (a one-value filter, see GPUImageValueFilter).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageValueFilter {
}
