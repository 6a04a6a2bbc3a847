package com.norlera.app.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

// Recomposition callback that re-invokes a HomeScreen composable with its captured arguments.
public final class HomeScreenLambda6 implements Function2 {
    public final float floatArg;
    public final int firstInt;
    public final long firstLong;
    public final long secondLong;
    public final int secondInt;
    public final int thirdInt;

    public HomeScreenLambda6(float floatArg, int firstInt, long firstLong, long secondLong, int secondInt,
            int thirdInt) {
        this.floatArg = floatArg;
        this.firstInt = firstInt;
        this.firstLong = firstLong;
        this.secondLong = secondLong;
        this.secondInt = secondInt;
        this.thirdInt = thirdInt;
    }

    /**
     * Rebuilds the call from the captured fields each time; the composer and changed flags come
     * from the caller.
     */
    @Override
    public final Object invoke(Object composer, Object changed) {
        // Argument order must match the target method exactly, since several parameters share a
        // type and would swap silently.
        return HomeScreenKt.$r8$lambda$vTIInCvyV5jjjc8s4fudmczIUfI(floatArg, firstInt, firstLong, secondLong,
                secondInt, thirdInt, (Composer) composer, (Integer) changed);
    }
}
