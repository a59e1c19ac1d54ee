/*
 * Robolectric tests of the admin screens. Each test signs in against the server that
 * AppTestSupport starts, then checks both the UI and server.store. Compose sections are queried
 * through the compose rule and View pages through the views() walk. Every action that reaches the
 * server is followed by waitUntil, which pumps the main looper until the background result shows.
 * Row actions are reached inside their swipe-row FrameLayout, and confirmations go through the
 * latest AlertDialog, each followed by idling the looper so posted work runs.
 */
package com.cybevel.imagestudio

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.OrderRow

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class AdminManagementTest : AppTestSupport() {
    /**
     * The empty rule creates no activity; it reads whatever Compose content the activity that
     * AppTestSupport launches has set.
     */
    @get:Rule val compose = createEmptyComposeRule()


    /**
     * launch stores the tokens and starts the activity; currentUser is then filled from me() so
     * role-based menus read the signed-in user.
     */
    private fun signIn(user: String, password: String) = launch(user, password).also { it.currentUser = it.api.me() }

    /**
     * Returns false instead of throwing when the Compose tree is absent or not ready, so it can be
     * polled inside waitUntil even while a View page is on screen.
     */
    private fun shows(text: String) = runCatching { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly; Buttons
     * match too, because Button extends TextView.
     */
    private fun View.find(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /**
     * first() throws if no EditText has that hint, so a wrong hint fails the test at once.
     */
    private fun MainActivity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }
    private fun MainActivity.pressButton(text: String) = views().filterIsInstance<Button>().first { it.text == text }.performClick()

    /** The swipe row (FrameLayout) whose card shows [title]. */
    private fun MainActivity.row(title: String): FrameLayout {
        // Climbs from the title's TextView to the nearest FrameLayout ancestor; the cast fails if
        // the climb passes the top of the view tree first.
        var view: View = textView(title) ?: throw AssertionError("no row $title")
        while (view !is FrameLayout) view = view.parent as View
        return view
    }

    /**
     * Searching only inside that row means an action label that appears on several rows hits the
     * intended one.
     */
    private fun MainActivity.rowAction(title: String, action: String) {
        row(title).find(action)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm() {
        // Presses the positive button of the most recent AlertDialog, then idles so the request
        // the click posts starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    @Test
    fun managementRowsFollowTheRoles() {
        val activity = signIn("admin", "Admin@123")
        activity.showManagement()
        listOf("用户管理", "流程审批", "套餐管理", "角色管理", "权限管理", "技能管理", "财务管理").forEach { compose.onNodeWithText(it).assertExists() }

        fun menusAs(role: String): List<String> {
            // Only the roles change; managementMenus is evaluated again from currentUser on each
            // call.
            activity.currentUser = activity.currentUser!!.copy(roles = listOf(role))
            return activity.managementMenus().map { it.first }
        }
        assertEquals(listOf("用户管理", "流程审批", "套餐管理"), menusAs("OPERATIONS_ADMIN"))
        assertEquals(listOf("用户管理"), menusAs("TENANT_ADMIN"))
        assertEquals(emptyList<String>(), menusAs("USER"))
        // With the USER role there are no menus, so the management page shows its empty text.
        activity.showManagement()
        compose.onNodeWithText("暂无数据").assertExists()
    }

    @Test
    fun sectionCardsAndApprovingAnUpgradeMakesTheApplicantATenantAdmin() {
        val activity = signIn("operator", "Operator@123")
        activity.showManagement()
        compose.onNodeWithText("流程审批").performClick()
        waitUntil { shows("升级租户") }
        compose.onNodeWithText("待处理").assertExists()
        compose.onNodeWithText("开设门店，需要管理员工账号").assertExists()

        // This is an exact-text match, so it hits the approve action and not the 已通过 label that
        // appears later.
        compose.onNodeWithText("通过").performClick()
        confirm()
        waitUntil { shows("已通过") }
        // Once the request leaves the pending state, no approve action is offered any more.
        assertTrue(compose.onAllNodesWithText("通过").fetchSemanticsNodes().isEmpty())
        // Checks the store directly: applicant 5 now holds only TENANT_ADMIN and is bound to the
        // tenant named in the request.
        val applicant = server.store.users.first { it.id == 5L }
        val tenant = server.store.tenants.first { it.name == "李四门窗" }
        assertEquals(listOf("TENANT_ADMIN"), applicant.roles)
        assertEquals(tenant.id, applicant.tenantId)
    }

    @Test
    fun permissionSectionListsCards() {
        val activity = signIn("admin", "Admin@123")
        activity.showManagement()
        compose.onNodeWithText("权限管理").performClick()
        waitUntil { shows("查看用户") }
        // The count line has to reflect all 16 permissions held in the store.
        compose.onNodeWithText("共 16 条").assertExists()
        compose.onNodeWithText("‹ 返回管理").performClick()
        compose.onNodeWithText("财务管理").assertExists()
    }

    @Test
    fun createWithItsChecksEditToggleAndDeleteAUser() {
        val activity = signIn("admin", "Admin@123")
        activity.loadUsers()
        waitUntil { activity.hasText("共 5 位用户") }
        activity.click("新增用户")
        waitUntil { activity.hasText("创建用户") }
        activity.field("手机号").setText("12345678901")
        activity.pressButton("创建用户")
        // The toast is read right after the press with no waiting, so this check runs without a
        // server call. 12345678901 fails the phone rule before the password is looked at.
        assertEquals("请输入正确的 11 位手机号", toast())
        activity.field("手机号").setText("13700000009")
        activity.field("初始密码").setText("12345")
        activity.pressButton("创建用户")
        assertEquals("密码至少需要 6 位", toast())
        activity.field("初始密码").setText("abc123")
        activity.field("显示名称（可选）").setText("王五")
        activity.pressButton("创建用户")
        // The list count moves from 5 to 6 once the server has created the user.
        waitUntil { activity.hasText("共 6 位用户") }
        val created = server.store.users.first { it.phone == "13700000009" }
        assertEquals("王五", created.displayName)

        activity.rowAction("王五", "编辑")
        waitUntil { activity.hasText("保存修改") }
        activity.field("显示名称").setText("王五五")
        activity.pressButton("保存修改")
        // The condition is polled on the same store object, so the server's change is seen in
        // place.
        waitUntil { created.displayName == "王五五" && activity.hasText("共 6 位用户") }
        // Editing only the name leaves the roles as USER.
        assertEquals(listOf("USER"), created.roles)

        activity.rowAction("王五五", "停用")
        confirm()
        waitUntil { created.status == "DISABLED" && activity.hasText("已停用") }
        activity.rowAction("王五五", "删除")
        confirm()
        waitUntil { activity.hasText("共 5 位用户") }
        assertTrue(server.store.users.none { it.id == created.id })
    }

    @Test
    fun superAdminBindsATenantAndBuysAPaidPlanButCannotChangeATenantUsersPlan() {
        val activity = signIn("admin", "Admin@123")
        activity.loadUsers()
        waitUntil { activity.hasText("李四") }
        activity.rowAction("李四", "编辑")
        waitUntil { activity.hasText("保存修改") }
        assertTrue(activity.hasText("该用户套餐由所属租户继承"))
        // The third spinner is disabled for 李四, alongside the note that the plan is inherited from
        // the tenant.
        assertFalse(activity.views().filterIsInstance<Spinner>()[2].isEnabled)
        activity.click("取消")
        waitUntil { activity.hasText("共 5 位用户") }

        activity.rowAction("张三", "编辑")
        waitUntil { activity.hasText("保存修改") }
        val spinners = activity.views().filterIsInstance<Spinner>()
        spinners[1].setSelection(1)
        spinners[2].setSelection(2)
        activity.pressButton("保存修改")
        val user = server.store.users.first { it.id == 4L }
        // Waits until the store shows plan 3 and the list is back; tenant and balance are then
        // checked on the same user object.
        waitUntil { user.planId == 3L && activity.hasText("共 5 位用户") }
        assertEquals(1L, user.tenantId)
        assertEquals(71.0, user.balance, 0.001)
    }

    @Test
    fun swipeOpensPastAThirdOfThePanelAndOneRowAtATime() {
        val activity = signIn("admin", "Admin@123")
        activity.loadUsers()
        waitUntil { activity.hasText("李四") }
        fun drag(title: String, dx: Float) {
            val card = activity.row(title).getChildAt(0)
            val t = SystemClock.uptimeMillis()
            // DOWN at x 300, MOVE and UP at 300 + dx, all at one y and one timestamp, so only the
            // horizontal distance matters.
            listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 300f + dx, MotionEvent.ACTION_UP to 300f + dx).forEach { (action, x) ->
                card.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50f, 0))
            }
        }
        // 0.5 of the dp(216) panel is past the one-third threshold, so 张三's card opens and becomes
        // openUserRow.
        drag("张三", -activity.dp(216) * 0.5f)
        assertSame(activity.row("张三").getChildAt(0), activity.openUserRow)
        // 0.3 is below one third (about 0.333), so 李四 does not open, and starting this drag leaves
        // no row open at all.
        drag("李四", -activity.dp(216) * 0.3f)
        assertNull(activity.openUserRow)
    }

    @Test
    fun tenantAdminSeesItsTenantsUsersAndUnbindsOne() {
        val activity = signIn("tenant", "Tenant@123")
        activity.loadUsers()
        waitUntil { activity.hasText("李四") }
        // A tenant admin's list holds only its own tenant's users.
        assertFalse(activity.hasText("张三"))
        activity.click("解绑用户")
        confirm()
        waitUntil { activity.hasText("暂无用户") }
        // Unbinding clears the user's tenantId in the store and leaves an empty list.
        assertNull(server.store.users.first { it.id == 5L }.tenantId)
    }

    @Test
    fun planEditorRulesThenCreateAndEdit() {
        val activity = signIn("operator", "Operator@123")
        activity.loadPlans()
        waitUntil { activity.hasText("入门套餐") }
        activity.pressButton("新增套餐")
        waitUntil { activity.hasText("套餐类别") }
        val boxes = activity.views().filterIsInstance<CheckBox>()
        val gift = boxes.first { it.text.startsWith("设为注册赠送") }
        val active = boxes.first { it.text.startsWith("上架") }
        assertTrue(gift.isEnabled)
        gift.isChecked = true
        active.isChecked = false
        // Unchecking 上架 both disables and unchecks the gift box, because only a listed plan may be
        // a registration gift.
        assertFalse(gift.isEnabled || gift.isChecked)
        active.isChecked = true
        gift.isChecked = true

        activity.field("套餐名称").setText("体验加量")
        activity.field("套餐价格（元）").setText("5")
        activity.pressButton("新增套餐")
        // Price 5 with the gift box checked breaks the combined price rule, since a gift plan must
        // be free.
        assertEquals("免费套餐价格必须为 0；收费套餐价格大于 0；注册赠送必须为上架免费套餐", toast())
        activity.field("套餐价格（元）").setText("0")
        activity.pressButton("新增套餐")
        // With price 0 the price rule passes, and the next check asks for a skill.
        assertEquals("上架套餐请选择可用技能", toast())
        activity.views().filterIsInstance<Spinner>()[1].setSelection(1)
        activity.pressButton("新增套餐")
        waitUntil { activity.hasText("向左滑动套餐卡片") }
        val created = server.store.plans.first { it.name == "体验加量" }
        assertTrue(created.registrationDefault)
        // Exactly one plan is the registration default afterwards, so marking the new plan cleared
        // any earlier default.
        assertEquals(listOf(created.id), server.store.plans.filter { it.registrationDefault }.map { it.id })

        activity.rowAction("入门套餐", "编辑")
        waitUntil { activity.hasText("保存修改") }
        activity.field("套餐价格（元）").setText("0")
        activity.pressButton("保存修改")
        // Setting 入门套餐's price to 0 fails the same rule, because a paid plan needs a price above
        // 0.
        assertEquals("免费套餐价格必须为 0；收费套餐价格大于 0；注册赠送必须为上架免费套餐", toast())
        activity.field("套餐价格（元）").setText("59.9")
        activity.pressButton("保存修改")
        waitUntil { server.store.plans.first { it.id == 2L }.price == 59.9 && activity.hasText("向左滑动套餐卡片") }
    }

    @Test
    fun editingARoleKeepsPermissionsTheEditorHides() {
        val activity = signIn("admin", "Admin@123")
        activity.loadRoles()
        waitUntil { activity.hasText("运营管理员") }
        assertTrue(activity.row("超级管理员").find("查看") != null)
        activity.rowAction("运营管理员", "编辑")
        waitUntil { activity.hasText("权限配置") }
        // The editor does not list PLAN:EDIT, although the role holds it.
        assertNull(activity.textView("编辑套餐  ·  PLAN:EDIT"))
        // The click toggles USER:DELETE, and the assertion below requires it afterwards, so the
        // box started unchecked.
        activity.views().filterIsInstance<CheckBox>().first { it.text == "删除用户  ·  USER:DELETE" }.performClick()
        activity.pressButton("保存修改")
        waitUntil { activity.hasText("向左滑动角色卡片") }
        val codes = server.store.roles.first { it.id == 2L }.permissionIds.map { id -> server.store.permissions.first { it.id == id }.code }
        // PLAN:EDIT and IMAGE:PROCESS, which were never shown as changed, survive the save.
        assertTrue(codes.containsAll(listOf("USER:DELETE", "PLAN:EDIT", "IMAGE:PROCESS")))
    }

    @Test
    fun skillIsEditedAndABoundSkillIsNotDeleted() {
        val activity = signIn("admin", "Admin@123")
        activity.loadSkills()
        waitUntil { activity.hasText("门禁实景合成") }
        activity.rowAction("门禁实景合成", "编辑")
        waitUntil { activity.hasText("Prompt 模板 *") }
        activity.field("技能名称").setText("门禁合成")
        activity.pressButton("保存修改")
        waitUntil { activity.hasText("向左滑动技能卡片") }
        activity.rowAction("门禁合成", "删除")
        confirm()
        // Deletion is refused by the server, so the test waits for the toast; the renamed skill
        // stays the only one.
        waitUntil { toast() == "技能已绑定套餐，无法删除" }
        assertEquals("门禁合成", server.store.skills.single().name)
    }

    @Test
    fun financeOverviewAndOrderPages() {
        // The orders are cleared, so the income shown comes only from this one PAID 49.9 balance
        // order.
        server.store.orders.clear()
        server.store.orders += OrderRow(9001, "BAL9001", 4, "入门套餐", 49.9, "BALANCE", "PAID", 2)
        val activity = signIn("admin", "Admin@123")
        activity.loadFinance()
        waitUntil { shows("订单收入") }
        assertTrue(shows("49.9"))
        compose.onNodeWithText("订单明细").performClick()
        waitUntil { activity.hasText("BAL9001") }
        // An order paid from the balance is labelled as a historical balance purchase in the order
        // list.
        assertTrue(activity.hasText("历史余额购买"))
    }

    @Test
    fun purchaseAPlanFromTheBalanceAndRefusedWhenShort() {
        server.store.orders.clear()
        val activity = signIn("admin", "Admin@123")
        activity.loadFinance()
        waitUntil { shows("购买套餐") }
        compose.onNodeWithText("购买套餐").performClick()
        fun choose(phone: String) {
            activity.field("输入用户名或手机号").setText(phone)
            activity.click("查询用户")
            waitUntil { activity.hasText("查询结果") }
            activity.pressButton("选择")
            waitUntil { activity.hasText("选择套餐") }
        }
        choose("13900000002")
        // For the second user the plan button reads 余额不足 and is disabled.
        assertFalse(activity.views().filterIsInstance<Button>().first { it.text == "余额不足" }.isEnabled)
        // Calling the API directly shows the server refuses the same purchase with the same
        // message.
        val refused = assertThrows(ApiException::class.java) { activity.api.adminPurchasePlan(5, 2) }
        assertEquals("余额不足", refused.message)

        activity.click("‹ 重新选择用户")
        choose("13900000001")
        activity.pressButton("选择此套餐")
        // The purchase confirmation is not an AlertDialog with a positive button, so its button is
        // found by text in the dialog's decor view.
        ShadowDialog.getLatestDialog().window!!.decorView.find("确认购买")!!.performClick()
        waitUntil { shows("订单收入") }
        val buyer = server.store.users.first { it.id == 4L }
        // The buyer's balance drops to 150.1, the usage limit is set to 60, and the single new
        // order is paid by BALANCE.
        assertEquals(150.1, buyer.balance, 0.001)
        assertEquals(60, buyer.maxUsage)
        assertEquals("BALANCE", server.store.orders.single().paymentMethod)
        assertTrue(shows("49.9"))
    }
}
