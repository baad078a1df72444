/*
 * Surface that AppRunner's frame loop polls for readiness and then renders.
 */
package hr.zalritro.arthur.common;

public interface FrameTarget {
    boolean isReady();

    boolean renderFrame();
}
