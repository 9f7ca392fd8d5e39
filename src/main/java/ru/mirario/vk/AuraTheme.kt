package ru.mirario.vk

/**
 * Тема приложения: 6 вариантов стиля. Выбор хранится в настройках.
 */
object AuraTheme {
    // ключи вариантов — записываются в настройки, менять нельзя
    const val AURA = "aura"
    const val DARK = "dark"
    const val WHITE = "white"
    const val AUTO = "auto"
    const val NIGHT = "night"
    const val STYLE = "style"

    // порядок карточек в выборе темы
    val all = listOf(
        AURA to "", WHITE to "", DARK to "",
        AUTO to "", NIGHT to "", STYLE to ""
    )

    // тема, под которую уже надели стиль. Чтобы «Системная» не пересоздавала экран
    // каждый раз, а только когда тема телефона реально сменилась.
    private var lastResolved = ""

    // старые ключи тем: «strict» → тёмная, «now» → «Аура»; неизвестные — белая.
    fun migrate(id: String): String = when (id) {
        "strict", DARK -> DARK
        "now", AURA -> AURA
        AUTO -> AUTO
        NIGHT -> NIGHT
        STYLE -> STYLE
        else -> WHITE
    }
    // «Системная» разрешается в конкретную тему по тому, как телефон настроен сейчас;
    // дальше код имеет дело только с реальными именами.
    fun resolved(ctx: android.content.Context = App.ctx): String {
        val id = migrate(App.look)
        if (id != AUTO) return id
        val dark = (ctx.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        return if (dark) DARK else WHITE
    }

    // переводим старый ключ темы в новый и надеваем стиль на экран
    fun apply(a: android.app.Activity) {
        val id = migrate(App.look)
        if (id != App.look) App.look = id
        lastResolved = resolved(a)
        a.setTheme(style(a))
    }

    fun style(ctx: android.content.Context = App.ctx): Int {
        return when (resolved(ctx)) {
            AURA -> R.style.Theme_Aura_Now
            DARK -> R.style.Theme_Aura_Dark
            NIGHT -> R.style.Theme_Aura_Night
            STYLE -> R.style.Theme_Aura_Style
            else -> R.style.Theme_Aura_White
        }
    }

    // «Системная» у нас не отдельная горсть цветов, а просто дорожка под одну из реальных тем.
    // Когда тема телефона поменялась, нужно всё перерисовать под новый стиль.
    // Проще всего пересоздать активити одним вызовом.
    fun sync(a: android.app.Activity) {
        if (App.look != AUTO) return
        if (resolved(a) != lastResolved) a.recreate()
    }

    // цвет из атрибута текущей темы
    fun color(ctx: android.content.Context, attr: Int): Int {
        val tv = android.util.TypedValue()
        ctx.theme.resolveAttribute(attr, tv, true)
        return tv.data
    }

    fun set(a: android.app.Activity, id: String) {
        App.look = migrate(id)
        a.recreate()
    }

    // галочка выбора и подписи тем красятся цветами текущей темы
    fun paintTheme(name: android.widget.TextView, mark: android.widget.TextView, id: String) {
        mark.visibility =
            if (App.look == id) android.view.View.VISIBLE else android.view.View.INVISIBLE
        name.setTextColor(color(name.context, R.attr.auraText))
        mark.setTextColor(color(mark.context, R.attr.auraAccent))
    }

    // значки красятся в цвет текста темы
    fun tint(iv: android.widget.ImageView, ctx: android.content.Context = iv.context) {
        iv.setColorFilter(color(ctx, R.attr.auraText), android.graphics.PorterDuff.Mode.SRC_IN)
    }

    // фон экрана по теме
    fun paper(v: android.view.View) {
        v.setBackgroundResource(
            when (resolved(v.context)) {
                NIGHT -> R.drawable.bg_night
                STYLE -> R.drawable.bg_style
                else -> R.drawable.bg_screen
            }
        )
    }

    // обои чата по теме
    fun chatWall(ctx: android.content.Context = App.ctx): Int = when (resolved(ctx)) {
        AURA -> R.drawable.bg_chat_wall_aura
        DARK -> R.drawable.bg_chat_wall_dark
        NIGHT -> R.drawable.bg_chat_wall_night
        STYLE -> R.drawable.bg_chat_wall
        else -> R.drawable.bg_chat_wall_white
    }

    // пузырь сообщения: цвет из темы (auraIn/auraOut), акцентная граница.
    fun paintBubble(box: android.view.View, mine: Boolean, sticker: Boolean = false) {
        // у стикера фона нет
        if (sticker) {
            box.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            return
        }
        val d = android.graphics.drawable.GradientDrawable()
        val r = 20f * box.resources.displayMetrics.density
        val tail = 7f * box.resources.displayMetrics.density
        // хвостик прямой: правый нижний для нашего, левый нижний для чужого
        d.cornerRadii = if (mine) floatArrayOf(r, r, r, r, tail, tail, r, r)
        else floatArrayOf(r, r, r, r, r, r, tail, tail)
        d.setColor(color(box.context, if (mine) R.attr.auraOut else R.attr.auraIn))
        val dp = (1.2f * box.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        d.setStroke(dp, color(box.context, R.attr.auraAccent))
        box.background = d
    }
}
