// Stand-in for the GL image library's brightness filter (a one-value filter, see g).
package jp.co.cyberagent.android.gpuimage;

public class h extends g {
}
