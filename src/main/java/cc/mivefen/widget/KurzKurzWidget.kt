package cc.mivefen.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Widget: plant die regelmäßige Aktualisierung und stößt sie sofort an. */
class KurzKurzWidget : AppWidgetProvider() {
    /**
     * Schedules the periodic work and also runs it immediately, so a new widget gets filled
     * without waiting a full period.
     */
    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) {
        UpdateWorker.planen(ctx)
        UpdateWorker.jetzt(ctx)
    }
    /**
     * Called when the last widget is removed.
     */
    override fun onDisabled(ctx: Context) {
        UpdateWorker.stoppen(ctx)
    }
}
