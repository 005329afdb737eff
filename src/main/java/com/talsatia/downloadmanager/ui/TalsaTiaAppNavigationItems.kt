/*
 * Renders five bottom navigation items that all share one MutableIntState holding the selected
 * index. Item n is shown as selected when the state equals n (0 to 4), and clicking it writes n
 * back. That write recomposes every reader of the state, including the top bar, which can set
 * index 5 so that no item here is selected.
 */
package com.talsatia.downloadmanager.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.TalsaTiaAppNavigationItems(selectedTab: MutableIntState) {
    // Reading intValue during composition subscribes this function to the state, so a write from
    // here or from elsewhere redraws the selection.
    val selected = selectedTab.intValue
    val firstSelected = selected == 0
    // Keyless remember keeps one lambda instance across recompositions, so NavigationBarItem
    // receives the same onClick each time.
    val onFirstClick = remember {
        {
            selectedTab.intValue = 0
        }
    }
    NavigationBarItem(
        selected = firstSelected,
        onClick = onFirstClick,
        icon = AppShellSlots.firstTabIcon,
        label = AppShellSlots.firstTabLabel
    )
    val secondSelected = selectedTab.intValue == 1
    val onSecondClick = remember {
        {
            selectedTab.intValue = 1
        }
    }
    NavigationBarItem(
        selected = secondSelected,
        onClick = onSecondClick,
        icon = AppShellSlots.secondTabIcon,
        label = AppShellSlots.secondTabLabel
    )
    val thirdSelected = selectedTab.intValue == 2
    val onThirdClick = remember {
        {
            selectedTab.intValue = 2
        }
    }
    NavigationBarItem(
        selected = thirdSelected,
        onClick = onThirdClick,
        icon = AppShellSlots.thirdTabIcon,
        label = AppShellSlots.thirdTabLabel
    )
    val fourthSelected = selectedTab.intValue == 3
    val onFourthClick = remember {
        {
            selectedTab.intValue = 3
        }
    }
    NavigationBarItem(
        selected = fourthSelected,
        onClick = onFourthClick,
        icon = AppShellSlots.fourthTabIcon,
        label = AppShellSlots.fourthTabLabel
    )
    val fifthSelected = selectedTab.intValue == 4
    val onFifthClick = remember {
        {
            selectedTab.intValue = 4
        }
    }
    NavigationBarItem(
        selected = fifthSelected,
        onClick = onFifthClick,
        icon = AppShellSlots.fifthTabIcon,
        label = AppShellSlots.fifthTabLabel
    )
}
