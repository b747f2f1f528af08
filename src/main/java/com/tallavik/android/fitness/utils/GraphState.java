package com.tallavik.android.fitness.utils;

/**
 * Which metric sections of the summary pages are expanded. One instance for the whole process, so
 * every page shares the state; all sections start collapsed.
 */
public class GraphState {
    private static GraphState instance;

    public boolean showSteps, showDistance, showCalories, showSleep;

    public static synchronized GraphState getInstance() {
        if (instance == null) {
            instance = new GraphState();
        }
        return instance;
    }
}
