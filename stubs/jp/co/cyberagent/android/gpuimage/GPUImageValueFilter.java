// Stand-in for the GL image library's one-value filter: keeps the value it is given; no shader runs here.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageValueFilter extends GPUImageFilter {
    float value;

    public void setValue(float value) {
        this.value = value;
    }
}
