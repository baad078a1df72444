/*
 * Audio output contract. Plugins implements it by forwarding to its built-in default or to a
 * device plugin.
 */
package hr.zalritro.arthur.common.plugins;

public interface IPluginAudio {
    int getType();
    boolean writeAudio(byte[] data, int index, int size);
    int getState();
    int getVolume();
    void start2();
    void release();
    boolean playAudio(String path, byte[] data);
    int getVolumePercent();
    void setVolume(int percent);


}
