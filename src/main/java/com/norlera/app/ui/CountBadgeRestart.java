/*
 * Lets Compose rerun CountBadge for a recomposition, replaying the six stored values with the
 * Composer and Integer that invoke receives.
 */
package com.norlera.app.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

// Recomposition callback that re-invokes CountBadge with its captured arguments.
public final class CountBadgeRestart implements Function2 {
    public final float size;
    public final int count;
    public final long background;
    public final long content;
    public final int changed;
    public final int defaults;

    public CountBadgeRestart(float size, int count, long background, long content, int changed, int defaults) {
        this.size = size;
        this.count = count;
        this.background = background;
        this.content = content;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // The parameter named changed shadows the field: this.changed passes the stored flags, and
        // the cast Integer goes last.
        return HomeScreenKt.CountBadge(size, count, background, content, this.changed, defaults,
                (Composer) composer, (Integer) changed);
    }
}
