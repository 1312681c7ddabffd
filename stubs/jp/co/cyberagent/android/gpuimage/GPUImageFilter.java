// Stand-in for the GL image library's base filter; no shader runs here.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
