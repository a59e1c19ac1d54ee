package com.cybevel.imagestudio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val screens = ComposableSingletons.ComposeScreensKt

/** The management page: one row per managementMenus() entry, each opening its page. */
internal fun showManagementCompose(activity: MainActivity) {
    val menus = activity.managementMenus()
    activity.setComposePage(NAV_PROFILE) {
        LazyColumn(Modifier.fillMaxSize().background(PageBottom)) {
            item { PageTop("返回我的", { activity.loadProfile() }, "管理", "按角色开放的管理功能") }
            if (menus.isEmpty()) item(content = screens.noDataText)
            menus.forEachIndexed { index, (title, path, subtitle) ->
                if (index > 0) item(content = screens.rowDivider)
                item {
                    MenuRow(title, subtitle) {
                        when (title) {
                            "用户管理" -> activity.loadUsers()
                            "套餐管理" -> activity.loadPlans()
                            "角色管理" -> activity.loadRoles()
                            "技能管理" -> activity.loadSkills()
                            "财务管理" -> activity.loadFinance()
                            else -> activity.loadAdminSection(title, path)
                        }
                    }
                }
            }
        }
    }
}

internal fun showAdminSectionCompose(activity: MainActivity, title: String, entries: List<AdminEntry>) {
    activity.setComposePage(NAV_PROFILE) {
        LazyColumn(Modifier.fillMaxSize().background(PageBottom)) {
            item { PageTop("返回管理", { activity.showManagement() }, title, "共 ${entries.size} 条") }
            if (entries.isEmpty()) item(content = screens.noDataText)
            entryCards(activity, title, entries)
        }
    }
}

/** The finance overview as cards, then its order list and plan purchase. */
internal fun showFinanceCompose(activity: MainActivity, entries: List<AdminEntry>) {
    activity.setComposePage(NAV_PROFILE) {
        LazyColumn(Modifier.fillMaxSize().background(PageBottom)) {
            item { PageTop("返回管理", { activity.showManagement() }, "财务管理", "收支概览") }
            if (entries.isEmpty()) item(content = screens.noFinanceDataCard)
            entryCards(activity, "财务管理", entries)
            item(content = screens.pageBottomGap)
            item { MenuRow("订单明细", "全部订单与支付方式") { activity.showFinanceOrders() } }
            item(content = screens.rowDivider)
            item { MenuRow("购买套餐", "使用用户余额购买套餐") { activity.showPlanPurchaseUserSearch() } }
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun LazyListScope.entryCards(activity: MainActivity, title: String, entries: List<AdminEntry>) {
    val content = AdminSectionItemContent(entries, title, activity)
    // The key selector gives null for every entry, which leaves the list its default keys.
    items(
        entries.size,
        key = AdminItemKeyAt(AdminItemKeyNull, entries) as (Int) -> Any,
        contentType = AdminSectionContentType(NullKeyFunction, entries)
    ) { index -> content(this, index) }
}

@Composable
internal fun AppCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Outline)
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), content = content)
    }
}

@Composable
internal fun SmallAction(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        color = Color.White,
        fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(color).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp)
    )
}

/** A Compose page's back link and heading, with the line under it where there is one. */
@Composable
internal fun PageTop(back: String, onBack: () -> Unit, title: String, subtitle: String? = null) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("‹ $back", color = BrandDark, fontSize = 15.sp, modifier = Modifier.clickable(onClick = onBack).padding(vertical = 8.dp))
        Text(title, color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        subtitle?.let { Text(it, color = MutedInk, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp, bottom = 6.dp)) }
    }
}

@Composable
private fun MenuRow(title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontSize = 17.sp)
            Text(subtitle, color = MutedInk, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
        }
        Text("›", color = Color(0xFFB3BEC4), fontSize = 30.sp, fontWeight = FontWeight.Light)
    }
}
