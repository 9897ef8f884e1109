package cn.cylatra.alive.library.config;

/**
 * Events of the keep-alive service.
 */
public interface KeepLiveService {
    void screenOff();

    void screenOn();

    void startWorking();

    void onWorkingConnected();

    void onWorking();

    void onStop();
}
