package fr.brivevio.procaisse.tasks;

/**
 * The work that AppTimerTask runs each second.
 */
public interface AppTimerRunnable {

    void executor();

    void doFinalize();
}
