package ru.selnenor.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Масштаб отступов/размеров:
 *  • строка списка ОДНОстрочная 56 / ДВУстрочная (чат) 64,
 *  • левая иконка 24 (бейдж 30), зазор иконка→текст 16,
 *  • горизонтальный отступ экрана 16, заголовок группы 18/8.
 *
 * Используем эти токены вместо магических чисел — так ритм строк/иконок
 * одинаков во всём приложении.
 */
object Dimens {
    // ── Отступы — использовать вместо сырых .dp
    val space2  = 2.dp
    val space4  = 4.dp
    val space6  = 6.dp
    val space8  = 8.dp
    val space12 = 12.dp
    val space16 = 16.dp
    val space20 = 20.dp
    val space24 = 24.dp
    val space32 = 32.dp

    // ── Экран / шапка
    val screenPadH = 16.dp
    /**
     * Fits one iconButton plus appBarPadH on each side: 48 + 2 × 4 = 56.
     */
    val appBarHeight = 56.dp
    val appBarPadH = 4.dp
    val appBarTitleInset = 16.dp  // сдвиг заголовка, когда кнопки нет
    val appBarTitleGap = 8.dp     // зазор между стрелкой назад и заголовком
    val iconButton = 48.dp        // кнопка-иконка

    // ── Иконки, строки списка
    val iconGlyph = 24.dp         // базовый размер глифа
    val rowHeightSingle = 56.dp   // однострочная строка
    val rowHeightDouble = 64.dp   // двустрочный (чат)
    val rowPadH = 16.dp
    /**
     * Equal to iconGlyph but declared separately, so changing one does not resize the other.
     */
    val rowIconSize = 24.dp       // иконка строки (глиф)
    val rowIconGap = 16.dp        // зазор иконка→текст
    /**
     * Larger than rowIconSize by 6, leaving 3 dp around a 24 dp glyph.
     */
    val rowIconBadge = 30.dp      // бейдж под иконкой

    // ── Аватары
    val avatarChatList = 54.dp    // список чатов
    val avatarRow = 44.dp         // строки (контакты/группы)
    val avatarProfileHero = 96.dp // профиль: крупная аватарка

    // ── Заголовок группы (секция)
    val sectionHeaderPadTop = 18.dp
    val sectionHeaderPadBottom = 8.dp
    /**
     * Same 12 dp as cornerMedium, as a separate value.
     */
    val groupCorner = 12.dp       // скругление группы карточек

    // ── FAB, нижняя навигация
    val fabSize = 56.dp
    val fabPad = 16.dp
    /**
     * Centers the 26 dp item with 19 dp above and below: 64 − 26 = 38.
     */
    val bottomBarHeight = 64.dp
    val bottomBarIconSize = 26.dp  // элемент нав-бара

    // ── Скругления (контейнеры/карточки)
    val cornerSmall = 8.dp
    val cornerMedium = 12.dp
    val cornerLarge = 18.dp
}
