/*
 * Builds the profile tab's Compose pages: a home page with a header and a menu, a details list,
 * settings and an about page. Each page function reads what it needs first, such as currentUser or
 * the app version, and passes one content lambda to setComposePage under NAV_PROFILE. Because the
 * user is copied into a local first, a page shows the user as it was when the function ran, and a
 * later change appears only after the page is shown again. The pages link to each other through
 * calls such as showProfileHome and showSettings. ProfileAvatar is shared by the home and details
 * pages.
 */
package com.cybevel.imagestudio

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.cybevel.imagestudio.ComposableSingletons.ComposeScreensKt as Singletons

internal fun MainActivity.showProfileHomeCompose() {
    val user = currentUser
    // listOfNotNull drops the management entry for users who are not management users, so the menu
    // has five or six rows; the divider logic below counts rows in this filtered list.
    val menus = listOfNotNull(
        ProfileMenuItem("个人资料", "头像与账号信息", ProfileDetailsAction(this)),
        ProfileMenuItem("购买套餐", "微信支付购买智能生成次数") { showRechargeContactDialog() },
        ProfileMenuItem("用户升级", "申请升级为租户或绑定租户") { loadUserUpgrade() },
        if (isManagementUser()) ProfileMenuItem("管理", "用户、套餐、审批与财务") { showManagement() } else null,
        ProfileMenuItem("客服", "联系线下客服") { showCustomerServiceDialog() },
        ProfileMenuItem("设置", "修改密码、协议与退出登录") { showSettings() },
    )
    setComposePage(NAV_PROFILE) {
        LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
            item {
                Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    ProfileAvatar(this@showProfileHomeCompose, user, 64)
                    Column(Modifier.padding(start = 14.dp)) {
                        // Falls back from display name to username, and to an empty title when no
                        // user is signed in.
                        Text(user?.displayName ?: user?.username.orEmpty(), color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // With no user or no plan, this reads as the no-plan text with a quota of
                        // 0.
                        Text(
                            "${user?.planName ?: "暂无套餐"} · 剩余 ${user?.remainingQuota ?: 0} 次",
                            color = MutedInk, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp)
                        )
                        // registrationGiftText may return null, and then no gift line is added.
                        registrationGiftText(user?.registrationGift)?.let {
                            Text(it, color = BrandDark, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
            }
            // Singletons holds shared item contents (gaps and dividers) that these pages reuse.
            item(content = Singletons.pageBottomGap)
            // A divider goes before every row except the first, so six menu rows get five
            // dividers.
            menus.forEachIndexed { index, menu ->
                if (index > 0) item(content = Singletons.rowDivider)
                item {
                    // clickable comes before padding, so the whole padded row takes the tap, not
                    // only the text.
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = menu.onClick).padding(horizontal = 18.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) fills the spare width, which pushes the chevron to the row's
                        // end.
                        Column(Modifier.weight(1f)) {
                            Text(menu.title, color = Ink, fontSize = 17.sp)
                            Text(menu.description, color = MutedInk, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
                        }
                        Text("›", color = Color(0xFFB3BEC4), fontSize = 30.sp, fontWeight = FontWeight.Light)
                    }
                }
            }
        }
    }
}

internal fun MainActivity.showProfileDetailsCompose() {
    val user = currentUser
    // Label and value pairs; any null value is shown as a dash further down. The balance keeps two
    // decimals, so 12.5 becomes ¥12.50.
    val fields = listOf(
        "用户名" to user?.username,
        "昵称" to user?.displayName,
        "手机号" to user?.phoneNumber,
        "角色" to user?.roles?.joinToString("、"),
        "所属租户" to user?.tenantName,
        "套餐" to user?.planName,
        "剩余次数" to user?.remainingQuota?.toString(),
        "余额" to user?.balance?.let { "¥%.2f".format(it) },
        "注册时间" to formatDate(user?.createdAt),
        "最近登录" to formatDate(user?.lastLoginAt),
    )
    setComposePage(NAV_PROFILE) {
        LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
            item { PageTop("返回我的", { showProfileHome() }, "个人资料") }
            item {
                Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only this page gives the avatar a tap action; on the home page it ignores
                    // taps.
                    ProfileAvatar(this@showProfileDetailsCompose, user, 72) { showCurrentAvatarPreview() }
                    Text("头像", color = Ink, fontSize = 17.sp, modifier = Modifier.padding(start = 14.dp).weight(1f))
                    // A null or blank avatarUrl offers to add an avatar; any other value offers to
                    // replace it.
                    Text(
                        if (user?.avatarUrl.isNullOrBlank()) "添加头像" else "更换头像",
                        color = BrandDark, fontSize = 15.sp,
                        modifier = Modifier.clickable { showAvatarDialog() }.padding(8.dp)
                    )
                }
            }
            // Unlike the menu, every field gets a divider before it, which also separates the
            // first field from the avatar row.
            fields.forEach { (name, value) ->
                item(content = Singletons.rowDivider)
                item {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp)) {
                        Text(name, color = MutedInk, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // Null and blank values both show as a dash.
                        Text(value?.takeIf { it.isNotBlank() } ?: "-", color = Ink, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}

internal fun MainActivity.showSettingsCompose() = setComposePage(NAV_PROFILE) {
    LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
        item { PageTop("返回我的", { showProfileHome() }, "设置") }
        item(content = Singletons.settingsTopGap)
        item { SettingsRow({ showChangePasswordForm() }, Singletons.changePasswordRow) }
        item(content = Singletons.rowDivider)
        item { SettingsRow({ showPolicyOverlay() }, Singletons.policyRow) }
        item(content = Singletons.rowDivider)
        item { SettingsRow({ showAbout() }, Singletons.aboutRow) }
        item(content = Singletons.logoutGap)
        // Log out comes last, after its own gap, apart from the other settings rows.
        item { SettingsRow({ logoutFromSettings() }, Singletons.logoutRow) }
    }
}

internal fun MainActivity.showAboutCompose() {
    // The version is read from the package manager each time the page opens.
    val version = packageManager.getPackageInfo(packageName, 0).versionName
    setComposePage(NAV_PROFILE) {
        Column(Modifier.fillMaxSize().background(Color.White)) {
            PageTop("返回设置", { showSettings() }, "关于")
            Text(
                applicationInfo.loadLabel(packageManager).toString(), color = Ink, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)
            )
            Text("版本 $version", color = MutedInk, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 18.dp))
        }
    }
}

/**
 * Surface with onClick makes the whole full-width row clickable around the content it is given.
 */
@Composable
private fun SettingsRow(onClick: () -> Unit, content: @Composable () -> Unit) =
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), color = Color.White, content = content)

/** Shows the avatar once UserAvatarLoad brings it, else the name's first character. */
@Composable
private fun ProfileAvatar(activity: MainActivity, user: User?, sizeDp: Int, onClick: (() -> Unit)? = null) {
    // The URL is the produceState key, so a new avatar URL starts a new load.
    val url = user?.avatarUrl
    // The state starts at null. For a non-blank URL, UserAvatarLoad runs on Dispatchers.IO and its
    // result replaces the value. A blank URL leaves the value null, so the letter shows.
    val bitmap by produceState<Bitmap?>(null, url) {
        if (!url.isNullOrBlank()) value = withContext(Dispatchers.IO, UserAvatarLoad(activity, url))
    }
    // The clip makes the circle, and the soft background shows behind the letter while no bitmap
    // is present.
    val shape = Modifier.size(sizeDp.dp).clip(CircleShape).background(Color(greenSoft))
    // The click modifier is added only when onClick is given.
    Box(if (onClick != null) shape.clickable(onClick = onClick) else shape, contentAlignment = Alignment.Center) {
        // With no bitmap, the first character of the display name or username is shown at half the
        // diameter, so a 64 dp avatar gets a 32 sp letter.
        bitmap?.let {
            Image(it.asImageBitmap(), "头像", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } ?: Text((user?.displayName ?: user?.username).orEmpty().take(1), color = BrandDark, fontSize = (sizeDp / 2).sp)
    }
}
