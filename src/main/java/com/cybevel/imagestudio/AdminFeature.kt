/*
 * Builds MainActivity's administration screens as extension functions: a management menu filtered
 * by role, pages for users, roles, plans, skills and finance, and the dialogs that confirm
 * approvals, purchases, status toggles and deletions. Most screens come as a load/show pair. The
 * load function calls api inside runBusy and passes the result to a ui block. The show function
 * calls setBase(NAV_PROFILE) and appends views to root. Actions that change data call the api and
 * then re-enter the matching load function, so lists are rebuilt from fresh server data. Swipe
 * rows share openUserRow and openUserActions; show functions clear these before building rows, and
 * attachSwipeGesture uses them to keep at most one row open.
 */
package com.cybevel.imagestudio

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import kotlin.concurrent.thread

fun MainActivity.showManagement() {
    showManagementCompose(this)
}

/**
 * Returns (title, API path, subtitle) triples for the menus the current user's roles unlock, in
 * the order of the checks below. A null currentUser gives no roles and an empty list. SUPER_ADMIN
 * gets users, approvals, roles, permissions, skills and finance, plus plans when canManagePlans
 * accepts its roles. A TENANT_ADMIN with no platform role gets only users, plus plans if
 * canManagePlans allows.
 */
fun MainActivity.managementMenus(): List<Triple<String, String, String>> {
    val r = currentUser?.roles ?: emptyList()
    return buildList {
        // Paths carry their own first-page query (page 0, size 30), so loadAdminSection can
        // request them exactly as listed.
        if (r.contains("SUPER_ADMIN") || r.contains("OPERATIONS_ADMIN") || r.contains("TENANT_ADMIN"))
            add(Triple("用户管理", "/admin/users?page=0&size=30", "用户与租户"))
        if (r.contains("SUPER_ADMIN") || r.contains("OPERATIONS_ADMIN"))
            add(Triple("流程审批", "/admin/approvals?page=0&size=30", "待办申请"))
        if (canManagePlans(r))
            add(Triple("套餐管理", "/admin/plans", "套餐配置"))
        if (r.contains("SUPER_ADMIN")) {
            add(Triple("角色管理", "/admin/roles", "角色与授权"))
            add(Triple("权限管理", "/admin/roles/permissions", "权限清单"))
            add(Triple("技能管理", "/admin/skills?page=0&size=30", "智能技能"))
        }
        if (r.contains("SUPER_ADMIN"))
            add(Triple("财务管理", "/admin/finance/overview", "收支概览"))
    }
}

/**
 * The title serves both the busy message and the section heading, and path is passed to
 * adminEntries unchanged.
 */
fun MainActivity.loadAdminSection(title: String, path: String) = runBusy("加载$title...") { val e = api.adminEntries(path); ui { showAdminSection(title, e) } }

fun MainActivity.showAdminSection(title: String, entries: List<AdminEntry>) = showAdminSectionCompose(this, title, entries)

/**
 * The dialog wording switches between approve and reject. After the decision is sent, the
 * approvals list is reloaded with the same path string as the menu entry in managementMenus, so
 * the two strings must be changed together.
 */
fun MainActivity.confirmReviewApproval(id: Long, approve: Boolean) {
    val action = if (approve) "通过" else "拒绝"
    AlertDialog.Builder(this)
        .setTitle("${action}申请")
        .setMessage("确定要${action}申请 #$id 吗？")
        .setNegativeButton("取消", null)
        .setPositiveButton(action) { _, _ ->
            runBusy("审批处理中...") {
                api.reviewApproval(id, approve)
                ui { toast("已${action}申请"); loadAdminSection("流程审批", "/admin/approvals?page=0&size=30") }
            }
        }
        .show()
}

/**
 * The finance overview arrives as generic AdminEntry items and is rendered by showFinanceCompose.
 */
fun MainActivity.loadFinance() = runBusy("加载财务数据中...") { val e = api.financeOverview(); ui { showFinance(e) } }

fun MainActivity.showFinance(entries: List<AdminEntry>) = showFinanceCompose(this, entries)

/**
 * With its defaults it shows an empty search card. The search button calls this function again
 * with the query, the filtered results and searched = true, so the whole page is rebuilt on every
 * search and the query is put back into the input.
 */
fun MainActivity.showPlanPurchaseUserSearch(
    keyword: String = "",
    results: List<User> = emptyList(),
    searched: Boolean = false
) {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回财务管理") { loadFinance() })
    root.addView(pageHeading("购买套餐", "使用历史余额购买，次数与剩余次数叠加"))

    val searchInput = input("输入用户名或手机号").apply {
        setText(keyword)
        inputType = InputType.TYPE_CLASS_TEXT
    }
    root.addView(cardBox().apply {
        addView(label("选择购买用户"))
        addView(searchInput)
        addView(button("查询用户", true) {
            val q = searchInput.text.toString().trim()
            // A blank or whitespace-only query is rejected before any request is made.
            if (q.isBlank()) {
                toast("请输入用户名或手机号")
                return@button
            }
            runBusy("查询用户中...") {
                // SUPER_ADMIN accounts are dropped from the results on the client, so they can
                // never be picked as purchase targets from this screen.
                val list = api.searchUsers(q).items
                    .filter { !it.roles.contains("SUPER_ADMIN") }
                ui { showPlanPurchaseUserSearch(q, list, searched = true) }
            }
        })
    })

    // Results plus searched give three states: the first visit shows only the search card, an
    // empty search shows the not-found text, and hits show one card per user.
    if (results.isNotEmpty()) {
        root.addView(sectionTitle("查询结果"))
        results.forEach { user ->
            root.addView(cardBox().apply {
                addView(LinearLayout(this@showPlanPurchaseUserSearch).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.TOP
                    // The name falls back from displayName to phoneNumber to username, the same
                    // chain used on the other user cards.
                    addView(title(user.displayName ?: user.phoneNumber ?: user.username, 16),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                            rightMargin = dp(10)
                        })
                    // Selecting a user passes the User object from the search, including its
                    // balance, to loadPlanPurchase. Later balance checks therefore use the balance
                    // as it was at search time.
                    addView(button("选择", true) { loadPlanPurchase(user) }.apply {
                        textSize = 13f
                        minWidth = 0
                        minimumWidth = 0
                        setPadding(dp(12), 0, dp(12), 0)
                    }, LinearLayout.LayoutParams(dp(82), dp(40)))
                })
                addView(subtitle("账号：${user.phoneNumber ?: user.username}"))
                addView(subtitle("当前套餐：${user.planName ?: "未分配"}"))
                // A missing balance is shown as 0.00.
                addView(metaText("当前余额：¥${"%.2f".format(user.balance ?: 0.0)}"))
            })
        }
    } else if (searched) {
        root.addView(emptyText("未找到可购买套餐的用户"))
    }
}

/**
 * Only active plans whose type is not FREE are offered for purchase.
 */
fun MainActivity.loadPlanPurchase(user: User) = runBusy("加载套餐中...") {
    val plans = api.planRecords()
        .filter { it.isActive && it.planType != "FREE" }
    ui { showPlanPurchase(user, plans) }
}

fun MainActivity.showPlanPurchase(user: User, plans: List<PlanRecord>) {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("重新选择用户") { showPlanPurchaseUserSearch() })
    root.addView(pageHeading("选择套餐", user.displayName ?: user.phoneNumber ?: user.username))
    root.addView(noticeText(
        "购买成功后将从用户余额扣除套餐金额，并生成套餐订单。余额不足时无法购买。",
        Color.rgb(185, 122, 20)
    ))

    if (plans.isEmpty()) {
        root.addView(emptyText("暂无可购买套餐"))
        return
    }

    // Sufficiency is worked out on the client from the stored balance. With balance 50.0 and price
    // 39.9 the plan is selectable and shows 10.10 remaining. A price of 59.9 disables the button
    // and shows the current balance in red. A null balance counts as 0.0, so every plan with a
    // positive price is blocked.
    plans.forEach { plan ->
        val balance = user.balance ?: 0.0
        val sufficient = balance >= plan.price
        root.addView(cardBox().apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(title(plan.name, 17))
                    addView(title("¥${"%.2f".format(plan.price)}", 16).apply {
                        setTextColor(greenDark)
                        layoutParams = lp(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(4) }
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    rightMargin = dp(10)
                })
                // Disabling the button and dimming it to 0.55 alpha stop confirmPlanPurchase from
                // being reached when the balance is short.
                addView(button(if (sufficient) "选择此套餐" else "余额不足", sufficient) { confirmPlanPurchase(user, plan) }.apply {
                    isEnabled = sufficient
                    alpha = if (sufficient) 1f else 0.55f
                    textSize = 12f
                    minWidth = 0
                    minimumWidth = 0
                    setPadding(dp(10), 0, dp(10), 0)
                }, LinearLayout.LayoutParams(dp(112), dp(42)))
            })
            // Without a description, the plan's usage count stands in as the subtitle.
            addView(subtitle(plan.description ?: "${plan.maxUsage} 次 智能生成"))
            addView(metaText("套餐额度：${plan.maxUsage} 次  ·  高清图直接下载"))
            val balanceAfter = if (sufficient) "购买后余额：¥${"%.2f".format(balance - plan.price)}" else "当前余额：¥${"%.2f".format(balance)}  ·  余额不足"
            addView(metaText(balanceAfter).apply {
                if (!sufficient) setTextColor(errorRed)
            })
        })
    }
}

/**
 * Shows a custom Dialog whose rounded card lists the user, plan, price and quota, with cancel and
 * confirm buttons. Confirming sends adminPurchasePlan and then returns to the finance overview.
 */
fun MainActivity.confirmPlanPurchase(user: User, plan: PlanRecord) {
    val userName = user.phoneNumber ?: user.username
    val dialogRoot = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(16))
        background = roundedSurface(Color.WHITE, 20, border)
        elevation = dp(8).toFloat()
    }
    dialogRoot.addView(title("确认购买${plan.name}", 19).apply {
        layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(16) }
    })
    dialogRoot.addView(subtitle("用户：$userName"))
    dialogRoot.addView(subtitle("套餐：${plan.name}"))
    dialogRoot.addView(subtitle("价格：¥${"%.2f".format(plan.price)}"))
    dialogRoot.addView(subtitle("额度：${plan.maxUsage} 次"))
    dialogRoot.addView(noticeText(
        "确认后将从用户余额扣除 ¥${"%.2f".format(plan.price)}，并分配套餐额度。",
        Color.rgb(185, 122, 20)
    ).apply {
        layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = dp(12)
            bottomMargin = dp(8)
        }
    })
    // The Dialog is created before the button row so that both button lambdas can capture it and
    // dismiss it.
    val dialog = Dialog(this)
    dialogRoot.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END
        addView(button("取消", false) { dialog.dismiss() }.apply {
            minWidth = 0
            minimumWidth = 0
            setPadding(dp(10), 0, dp(10), 0)
        }, LinearLayout.LayoutParams(dp(78), dp(44)).apply {
            rightMargin = dp(8)
        })
        addView(button("确认购买", true) {
            // The dialog closes before the request starts. On success the toast repeats the
            // granted quota and the finance overview is reloaded, not the plan list.
            dialog.dismiss()
            runBusy("套餐购买中...") {
                api.adminPurchasePlan(user.id, plan.id)
                ui {
                    toast("已为 $userName 购买${plan.name}，获得 ${plan.maxUsage} 次额度")
                    loadFinance()
                }
            }
        }.apply {
            minWidth = 0
            minimumWidth = 0
            setPadding(dp(10), 0, dp(10), 0)
        }, LinearLayout.LayoutParams(dp(108), dp(44)))
    }, lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
    dialog.setContentView(dialogRoot)
    dialog.setCanceledOnTouchOutside(true)
    // A transparent window background lets the rounded card's corners show, and FLAG_DIM_BEHIND
    // with dimAmount 0.5 darkens the screen behind it.
    dialog.window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        attributes = attributes.apply { dimAmount = 0.5f }
    }
    dialog.show()
    // The width is 340dp, capped at the screen width minus 32dp. On a screen 360dp wide the dialog
    // is 328dp; on wider screens it stays 340dp.
    dialog.window?.setLayout(dp(340).coerceAtMost(resources.displayMetrics.widthPixels - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT)
}

fun MainActivity.loadRoles() = runBusy("加载角色中...") { val r = api.roleRecords(); ui { showRoles(r) } }

fun MainActivity.showRoles(roles: List<RoleRecord>) {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回管理") { showManagement() })
    root.addView(pageHeading("角色管理", "向左滑动角色卡片可查看或编辑权限"))
    if (roles.isEmpty()) {
        root.addView(emptyText("暂无角色"))
        return
    }
    // Clears the shared open-row state before new rows are built, so attachSwipeGesture starts on
    // this screen with no row counted as open.
    openUserRow = null
    openUserActions = null
    roles.forEach { role -> root.addView(roleSwipeRow(role)) }
}

/**
 * Builds a swipeable row. The info card fills a FrameLayout, and a 72dp action strip sits at its
 * right edge, pushed fully out of view by a translationX equal to its width. SUPER_ADMIN roles are
 * never editable here, and other roles are editable only with ROLE:EDIT. Otherwise the single
 * button opens the same editor read-only and is coloured differently.
 */
fun MainActivity.roleSwipeRow(role: RoleRecord): View {
    val canEdit = role.roleType != "SUPER_ADMIN" && hasPermission("ROLE:EDIT")
    val actionWidth = dp(72)
    val infoCard = roleInfoCard(role)
    val container = FrameLayout(this).apply {
        // clipChildren hides the action strip while it is translated past the container's right
        // edge.
        clipChildren = true
        layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
    }
    val actions = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END
        layoutParams = FrameLayout.LayoutParams(actionWidth, MATCH_PARENT, Gravity.END)
        addView(swipeActionButton(
            if (canEdit) "编辑" else "查看",
            if (canEdit) Color.rgb(59, 130, 246) else Color.rgb(20, 184, 166)
        ) { loadRoleEditor(role, canEdit) }, LinearLayout.LayoutParams(dp(72), MATCH_PARENT))
        translationX = actionWidth.toFloat()
        // The strip's 4dp elevation is above the card's 2dp, so the buttons draw over the card as
        // they slide in.
        elevation = dp(4).toFloat()
    }
    infoCard.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    infoCard.elevation = dp(2).toFloat()
    container.addView(infoCard)
    container.addView(actions)
    attachSwipeGesture(infoCard, actions, actionWidth)
    return container
}

fun MainActivity.roleInfoCard(role: RoleRecord): LinearLayout {
    return cardBox().apply {
        addView(LinearLayout(this@roleInfoCard).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(title(role.name, 16), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (role.roleType == "SUPER_ADMIN") addView(statusText("READ_ONLY"))
        })
        role.description?.let { addView(subtitle(it)) }
        addView(metaText(role.roleType))
        // Counts only permissions outside the IMAGE module, which matches showRoleEditor, where
        // IMAGE permissions are never listed.
        addView(metaText("${role.permissions.count { it.module != "IMAGE" }} 项可配置权限"))
    }
}

fun MainActivity.loadRoleEditor(role: RoleRecord, editable: Boolean) = runBusy("加载角色权限中...") {
    // The full permission catalogue is fetched on every open, and the role's own permissions mark
    // which boxes start checked.
    val permissions = api.permissions()
    ui { showRoleEditor(role, permissions, editable) }
}

/**
 * Builds the permission editor from the catalogue, filtered by the role's type. The set of
 * selected ids starts as the role's current permissions, the check boxes change it, and the whole
 * set is sent with updateRole on save.
 */
fun MainActivity.showRoleEditor(role: RoleRecord, permissions: List<PermissionRecord>, editable: Boolean) {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回角色管理") { loadRoles() })
    root.addView(pageHeading(if (editable) "编辑角色" else "查看角色", role.name))
    val description = input("角色说明").apply {
        setText(role.description ?: "")
        isEnabled = editable
    }
    // Because selected starts with every current id, permissions hidden by the filter below, such
    // as IMAGE ones, stay in the set and are sent back unchanged on save.
    val selected = role.permissions.map { it.id }.toMutableSet()
    // For TENANT_ADMIN these three user permissions are still listed, but their boxes are
    // disabled, so their current state cannot be changed.
    val disabledTenantPermissions = if (role.roleType == "TENANT_ADMIN") setOf("USER:VIEW", "USER:EDIT", "USER:DELETE") else emptySet()
    val consoleOnlyModules = setOf("TENANT", "ROLE", "PLAN", "SKILL")
    val financePermissions = setOf("FINANCE:VIEW", "ORDER:CREATE", "ORDER:EDIT")
    val userLinkedPermissions = setOf("USER:VIEW", "USER:CREATE", "USER:EDIT", "USER:DELETE", "SCHEME:CREATE", "SCHEME:EDIT", "SCHEME:DELETE")
    // IMAGE permissions are always hidden, and SUPER_ADMIN sees everything else. USER roles also
    // lose console-only modules, finance codes and every user and scheme code. All other types
    // lose console-only modules, finance codes and only USER:CREATE. For example, SCHEME:EDIT is
    // listed for TENANT_ADMIN but not for USER.
    val editablePermissions = permissions.filter {
        if (it.module == "IMAGE") return@filter false
        if (role.roleType == "SUPER_ADMIN") return@filter true
        if (role.roleType == "USER") {
            it.module !in consoleOnlyModules && it.code !in financePermissions && it.code !in userLinkedPermissions
        }
        else it.module !in consoleOnlyModules && it.code !in financePermissions && it.code != "USER:CREATE"
    }
    root.addView(cardBox().apply {
        addView(label("角色说明"))
        addView(description)
        addView(label("权限配置"))
        // Permissions with no module are grouped under a fallback heading, and each group keeps
        // its order from the catalogue.
        editablePermissions.groupBy { it.module ?: "其他" }.forEach { (module, items) ->
            addView(metaText(module))
            items.forEach { permission ->
                addView(CheckBox(this@showRoleEditor).apply {
                    text = "${permission.name}  ·  ${permission.code}"
                    isChecked = selected.contains(permission.id)
                    // A box can be changed only when the screen is editable and the code is not
                    // one of the tenant-locked ones.
                    isEnabled = editable && permission.code !in disabledTenantPermissions
                    setTextColor(textPrimary)
                    buttonTintList = ColorStateList.valueOf(greenDark)
                    // The listener keeps selected in step with each box, so saving needs no second
                    // pass over the views.
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) selected.add(permission.id) else selected.remove(permission.id)
                    }
                    layoutParams = lp(MATCH_PARENT, dp(42))
                })
            }
        }
        // Save appears only in edit mode. It sends the trimmed description and all selected ids,
        // then reloads the role list.
        if (editable) addView(button("保存修改", true) {
            runBusy("保存角色权限中...") {
                api.updateRole(role, description.text.toString().trim(), selected.toList())
                ui { toast("角色权限已更新"); loadRoles() }
            }
        })
        addView(button(if (editable) "取消" else "返回", false) { loadRoles() })
    })
}

fun MainActivity.loadPlans() = runBusy("加载套餐中...") { val plans = api.planRecords(); ui { showPlans(plans) } }

fun MainActivity.showPlans(plans: List<PlanRecord>) {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回管理") { showManagement() })
    root.addView(pageHeading("套餐管理", "向左滑动套餐卡片可编辑配置"))
    // The add button is shown only when canManagePlans accepts the current roles. loadPlanEditor
    // and showPlanEditor repeat this check themselves.
    if (canManagePlans(currentUser?.roles ?: emptyList())) {
        root.addView(button("新增套餐", true) { loadPlanEditor(null) })
    }
    if (plans.isEmpty()) {
        root.addView(emptyText("暂无套餐"))
        return
    }
    openUserRow = null
    openUserActions = null
    plans.forEach { root.addView(planSwipeRow(it)) }
}

/**
 * Users who cannot manage plans get the bare card with no swipe actions. Managers get a row with a
 * single 72dp edit action.
 */
fun MainActivity.planSwipeRow(plan: PlanRecord): View {
    val infoCard = planInfoCard(plan)
    if (!canManagePlans(currentUser?.roles ?: emptyList())) return infoCard
    val actionWidth = dp(72)
    val container = FrameLayout(this).apply {
        clipChildren = true
        layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
    }
    val actions = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END
        layoutParams = FrameLayout.LayoutParams(actionWidth, MATCH_PARENT, Gravity.END)
        addView(swipeActionButton("编辑", Color.rgb(59, 130, 246)) { loadPlanEditor(plan) }, LinearLayout.LayoutParams(dp(72), MATCH_PARENT))
        translationX = actionWidth.toFloat()
        elevation = dp(4).toFloat()
    }
    infoCard.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    infoCard.elevation = dp(2).toFloat()
    container.addView(infoCard)
    container.addView(actions)
    attachSwipeGesture(infoCard, actions, actionWidth)
    return container
}

fun MainActivity.planInfoCard(plan: PlanRecord): LinearLayout {
    return cardBox().apply {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(title(plan.name, 16), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(statusText(if (plan.isActive) "ACTIVE" else "DISABLED"))
        })
        // The registration-gift line appears only for the plan flagged as the registration
        // default.
        if (plan.registrationDefault) addView(subtitle("注册赠送套餐"))
        plan.description?.let { addView(subtitle(it)) }
        addView(subtitle("${plan.maxUsage} 次处理  ·  ¥${"%.2f".format(plan.price)}"))
        addView(subtitle("高清图下载已包含  ·  技能：${plan.skillName ?: "未绑定"}"))
        addView(metaText(formatDate(plan.createdAt)))
    }
}

/**
 * Returns without feedback when the user lacks plan rights. It fetches up to 100 skills and keeps
 * the active ones, plus the skill currently bound to the edited plan even if inactive, so the
 * skill spinner can still show the existing binding.
 */
fun MainActivity.loadPlanEditor(plan: PlanRecord?) {
    if (!canManagePlans(currentUser?.roles ?: emptyList())) return
    runBusy("加载套餐配置中...") {
        val skills = api.skills(size = 100).items.filter { it.isActive || (plan != null && it.id == plan.skillId) }
        ui { showPlanEditor(plan, skills) }
    }
}

fun MainActivity.showPlanEditor(plan: PlanRecord?, skills: List<SkillRecord>) {
    // The permission check is repeated here because this screen can be reached without going
    // through loadPlanEditor.
    if (!canManagePlans(currentUser?.roles ?: emptyList())) return
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回套餐管理") { loadPlans() })
    root.addView(pageHeading(if (plan == null) "新增套餐" else "编辑套餐", plan?.name ?: ""))
    val name = input("套餐名称").apply { setText(plan?.name ?: "") }
    val description = input("套餐描述").apply { setText(plan?.description ?: "") }
    // A new plan starts with 20 uses and price 0.0. These defaults match the initial FREE type,
    // which requires price 0.
    val max = input("处理次数上限").apply { setText((plan?.maxUsage ?: 20).toString()); inputType = InputType.TYPE_CLASS_NUMBER }
    val price = input("套餐价格（元）").apply { setText((plan?.price ?: 0.0).toString()); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
    val skillSpinner = Spinner(this).apply {
        // A leading no-skill entry means spinner position p maps to skills[p - 1]. An existing
        // binding at skills index 2 selects position 3. A bound skill missing from the list
        // selects position 0.
        adapter = ArrayAdapter(this@showPlanEditor, android.R.layout.simple_spinner_dropdown_item, listOf("不绑定技能") + skills.map { it.name })
        val existingIndex = skills.indexOfFirst { plan?.skillId != null && it.id == plan.skillId }
        setSelection(if (existingIndex < 0) 0 else existingIndex + 1)
        background = roundedSurface(surface, 12, border)
        layoutParams = lp(MATCH_PARENT, dp(48))
    }
    val active = CheckBox(this).apply {
        text = "上架（用户可见）"
        isChecked = plan?.isActive ?: true
        setTextColor(textPrimary)
        buttonTintList = ColorStateList.valueOf(greenDark)
        layoutParams = lp(MATCH_PARENT, dp(48))
    }
    // 仅上架的免费套餐可设为注册赠送
    fun updateGiftAvailability(
        editingPlan: PlanRecord?,
        types: List<String>,
        typeSpinner: Spinner,
        enabled: CheckBox,
        registrationDefault: CheckBox
    ) {
        // When editing, the plan's stored type is used, because the type spinner is disabled then.
        // A new plan reads the type from the spinner.
        val planType = editingPlan?.planType ?: types[typeSpinner.selectedItemPosition]
        val available = planType == "FREE" && enabled.isChecked
        registrationDefault.isEnabled = available
        // When the gift option becomes unavailable it is also unchecked, so a hidden true value
        // can never be saved.
        if (!available) registrationDefault.isChecked = false
    }
    // Positions in this list are the type spinner's positions. A stored type not in the list gives
    // indexOf -1, which coerceAtLeast turns into the FREE position.
    val planTypes = listOf("FREE", "STARTER", "ADVANCED")
    // Declared lateinit so the spinner's selection listener, built before it, can refer to the
    // gift box; it is assigned right after the spinner.
    lateinit var giftPlan: CheckBox
    val planTypeSpinner = Spinner(this).apply {
        adapter = ArrayAdapter(this@showPlanEditor, android.R.layout.simple_spinner_dropdown_item, planTypes)
        setSelection(planTypes.indexOf(plan?.planType ?: "FREE").coerceAtLeast(0))
        // 套餐类型仅在新建时可选
        isEnabled = plan == null
        onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) =
                updateGiftAvailability(plan, planTypes, this@apply, active, giftPlan)
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
    }
    giftPlan = CheckBox(this).apply {
        text = "设为注册赠送（将替换当前赠送套餐）"
        isChecked = plan?.registrationDefault ?: false
    }
    active.setOnCheckedChangeListener { _, _ -> updateGiftAvailability(plan, planTypes, planTypeSpinner, active, giftPlan) }
    // Running the rule once up front means an inactive or non-FREE plan opens with the gift box
    // disabled and cleared, before the user touches anything.
    updateGiftAvailability(plan, planTypes, planTypeSpinner, active, giftPlan)
    root.addView(cardBox().apply {
        addView(label("套餐类别")); addView(planTypeSpinner); addView(giftPlan)
        addView(label("套餐名称 *")); addView(name)
        addView(label("描述")); addView(description)
        addView(label("处理次数上限")); addView(max)
        addView(label("套餐价格（元）")); addView(price)
        addView(noticeText("高清图下载已包含在套餐中，不再另行收费。", greenDark))
        addView(label("绑定技能")); addView(skillSpinner); addView(active)
        addView(button(if (plan != null) "保存修改" else "新增套餐", true) {
            val planName = name.text.toString().trim()
            val maxUsage = max.text.toString().toIntOrNull()
            val planPrice = price.text.toString().toDoubleOrNull()
            // The count must parse as an integer of at least 1, so input such as 1.5 becomes null
            // and is rejected. The price must parse as a non-negative number.
            if (planName.isBlank() || maxUsage == null || maxUsage < 1 || planPrice == null || planPrice < 0) { toast("请填写正确的套餐名称、次数和价格"); return@button }
            val selectedPlanType = plan?.planType ?: planTypes[planTypeSpinner.selectedItemPosition]
            // A FREE plan must cost exactly 0.0, paid types must cost more than 0, and the gift
            // flag needs an active FREE plan. For example, a STARTER plan at 0 or a FREE plan at
            // 9.9 is rejected here.
            if ((selectedPlanType == "FREE" && planPrice != 0.0) || (selectedPlanType != "FREE" && planPrice <= 0.0) || (giftPlan.isChecked && (selectedPlanType != "FREE" || !active.isChecked))) {
                toast("免费套餐价格必须为 0；收费套餐价格大于 0；注册赠送必须为上架免费套餐"); return@button
            }
            // Position 0, the no-skill entry, gives getOrNull(-1), which is null and means no
            // skill.
            val skill = skills.getOrNull(skillSpinner.selectedItemPosition - 1)
            // An active plan must be bound to an active skill. Inactive plans may be saved without
            // a skill.
            if (active.isChecked && (skill == null || !skill.isActive)) { toast("上架套餐请选择可用技能"); return@button }
            runBusy("保存套餐中...") {
                // Rights are checked once more inside the busy block. Throwing here stops the
                // block before any create or update call is made.
                if (!canManagePlans(currentUser?.roles ?: emptyList())) throw IllegalStateException("无套餐管理权限")
                if (plan == null) api.createPlan(selectedPlanType, planName, description.text.toString().trim(), maxUsage, planPrice, active.isChecked, skill?.id, giftPlan.isChecked)
                else api.updatePlan(plan, planName, description.text.toString().trim(), maxUsage, planPrice, 0.0, active.isChecked, skill?.id,
                    giftPlan.isChecked)
                ui { toast(if (plan == null) "套餐创建成功" else "套餐更新成功"); loadPlans() }
            }
        })
        addView(button("取消", false) { loadPlans() })
    })
}

/**
 * Loads skills with the api's default paging and renders that single page.
 */
fun MainActivity.loadSkills() = runBusy("加载技能中...") { val r = api.skills(); ui { showSkills(r) } }

fun MainActivity.showSkills(result: PagedResult<SkillRecord>) {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回管理") { showManagement() })
    root.addView(pageHeading("技能管理", "向左滑动技能卡片可编辑或删除"))
    if (result.items.isEmpty()) {
        root.addView(emptyText("暂无技能"))
        return
    }
    openUserRow = null
    openUserActions = null
    result.items.forEach { skill -> root.addView(skillSwipeRow(skill)) }
}

/**
 * The action strip's width grows with the allowed actions: edit and delete give 144dp, one of them
 * gives 72dp, and with neither the plain card is returned with no swipe.
 */
fun MainActivity.skillSwipeRow(skill: SkillRecord): View {
    val canEdit = hasPermission("SKILL:EDIT")
    val canDelete = hasPermission("SKILL:DELETE")
    val actionCount = listOf(canEdit, canDelete).count { it }
    val infoCard = skillInfoCard(skill)
    if (actionCount == 0) return infoCard
    val actionWidth = dp(actionCount * 72)
    val container = FrameLayout(this).apply {
        clipChildren = true
        layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
    }
    val actions = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END
        layoutParams = FrameLayout.LayoutParams(actionWidth, MATCH_PARENT, Gravity.END)
        if (canEdit) addView(swipeActionButton("编辑", Color.rgb(59, 130, 246)) { showEditSkill(skill) }, LinearLayout.LayoutParams(dp(72), MATCH_PARENT))
        if (canDelete) addView(swipeActionButton("删除", errorRed) { confirmDeleteSkill(skill) }, LinearLayout.LayoutParams(dp(72), MATCH_PARENT))
        translationX = actionWidth.toFloat()
        elevation = dp(4).toFloat()
    }
    infoCard.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    infoCard.elevation = dp(2).toFloat()
    container.addView(infoCard)
    container.addView(actions)
    attachSwipeGesture(infoCard, actions, actionWidth)
    return container
}

fun MainActivity.skillInfoCard(skill: SkillRecord): LinearLayout {
    return cardBox().apply {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(title(skill.name, 16), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(statusText(if (skill.isActive) "ACTIVE" else "DISABLED"))
        })
        skill.description?.let { addView(subtitle(it)) }
        addView(metaText(formatDate(skill.createdAt)))
    }
}

fun MainActivity.showEditSkill(skill: SkillRecord) {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回技能管理") { loadSkills() })
    root.addView(pageHeading("编辑技能", skill.name))
    val name = input("技能名称").apply { setText(skill.name) }
    val description = input("功能描述").apply { setText(skill.description ?: "") }
    // The prompt template is a multi-line field of fixed 180dp height with text anchored at the
    // top left.
    val promptTemplate = input("Prompt 模板").apply {
        setText(skill.promptTemplate)
        isSingleLine = false
        gravity = Gravity.TOP or Gravity.START
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        setPadding(dp(12), dp(12), dp(12), dp(12))
        layoutParams = lp(MATCH_PARENT, dp(180)).apply { bottomMargin = dp(8) }
    }
    val cover = input("封面图 URL（可选）").apply { setText(skill.coverUrl ?: "") }
    val active = CheckBox(this).apply {
        text = "启用该技能"
        isChecked = skill.isActive
        setTextColor(textPrimary)
        buttonTintList = ColorStateList.valueOf(greenDark)
        layoutParams = lp(MATCH_PARENT, dp(48))
    }
    root.addView(cardBox().apply {
        addView(label("技能名称 *")); addView(name)
        addView(label("功能描述")); addView(description)
        addView(label("Prompt 模板 *")); addView(promptTemplate)
        addView(label("封面图 URL")); addView(cover)
        addView(active)
        addView(button("保存修改", true) {
            val newName = name.text.toString().trim()
            val newPrompt = promptTemplate.text.toString().trim()
            // Name and prompt template are required. Description and cover URL may be saved empty
            // after trimming.
            if (newName.isBlank() || newPrompt.isBlank()) {
                toast("技能名称和 Prompt 模板不能为空")
                return@button
            }
            runBusy("保存技能中...") {
                api.updateSkill(skill, newName, description.text.toString().trim(), newPrompt, cover.text.toString().trim(), active.isChecked)
                ui { toast("技能更新成功"); loadSkills() }
            }
        })
        addView(button("取消", false) { loadSkills() })
    })
}

/**
 * Errors from deleteSkill are caught and their message is shown as a toast, with a generic text
 * when there is no message. The list is reloaded only after a successful delete.
 */
fun MainActivity.confirmDeleteSkill(skill: SkillRecord) {
    AlertDialog.Builder(this)
        .setTitle("删除技能")
        .setMessage("确定删除「${skill.name}」？如果技能已绑定套餐，系统将拒绝删除。")
        .setNegativeButton("取消", null)
        .setPositiveButton("删除") { _, _ ->
            runBusy("删除技能中...") {
                try {
                    api.deleteSkill(skill.id)
                    ui { toast("技能已删除"); loadSkills() }
                } catch (e: Exception) { ui { toast(e.message ?: "删除失败") } }
            }
        }
        .show()
}

fun MainActivity.loadUsers() {
    // Users without management rights get a toast and no request is made.
    if (!isManagementUser()) { toast("无权访问用户管理"); return }
    runBusy("加载用户中...") { val r = api.users(); ui { showUsers(r) } }
}

fun MainActivity.showUsers(result: PagedResult<User>) {
    // The same guard applies here, and in this case nothing is drawn at all.
    if (!isManagementUser()) return
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回管理") { showManagement() })
    root.addView(pageHeading("用户管理", "共 ${result.total} 位用户"))
    // The add button is shown only to platform admins who also hold USER:CREATE; see
    // canCreateUser.
    if (canCreateUser()) root.addView(button("新增用户", true) { showCreateUser() })
    if (result.items.isEmpty()) { root.addView(emptyText("暂无用户")); return }
    openUserRow = null
    openUserActions = null
    result.items.forEach { user -> root.addView(userSwipeRow(user)) }
}

/**
 * Chooses between two layouts. A tenant admin without a platform admin role gets a simple card
 * with avatar, binding time and an unbind button. Everyone else gets the swipe row, whose actions
 * depend on edit and delete rights.
 */
fun MainActivity.userSwipeRow(user: User): View {
    val roles = currentUser?.roles ?: emptyList()
    // 租户管理员只看到带解绑按钮的简易卡片
    if (roles.contains("TENANT_ADMIN") && !roles.contains("SUPER_ADMIN") && !roles.contains("OPERATIONS_ADMIN")) {
        return cardBox().apply {
            user.avatarUrl?.let { url ->
                val avatar = ImageView(this@userSwipeRow).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
                addView(avatar, LinearLayout.LayoutParams(dp(48), dp(48)))
                // The avatar is downloaded on a separate thread and set through ui. Any failure is
                // swallowed, leaving the 48dp image empty.
                thread {
                    try {
                        val icon = api.downloadBitmap(url)
                        ui { avatar.setImageBitmap(icon) }
                    } catch (_: Exception) {
                    }
                }
            }
            addView(title(user.displayName ?: user.username, 16))
            addView(subtitle("帐号：${user.username}"))
            addView(metaText("绑定时间：${user.tenantBoundAt?.let { formatDate(it) } ?: "暂无记录"}"))
            addView(button("解绑用户", false) {
                AlertDialog.Builder(this@userSwipeRow)
                    .setTitle("解绑用户")
                    .setMessage("确认解绑 ${user.displayName ?: user.username}？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("解绑") { _, _ ->
                        runBusy("解绑中...") {
                            // Unbinding removes the user from the tenant, and the reloaded list
                            // then no longer shows them to this tenant admin.
                            api.unbindTenant(user.id)
                            ui { loadUsers() }
                        }
                    }.show()
            })
        }
    }

    val canEdit = hasPermission("USER:EDIT")
    // Deletion needs USER:DELETE and the SUPER_ADMIN role, and a user cannot delete their own
    // account. A null currentUser already fails the SUPER_ADMIN check.
    val canDelete = hasPermission("USER:DELETE") &&
        (currentUser?.roles ?: emptyList()).contains("SUPER_ADMIN") &&
        (currentUser == null || user.id != currentUser!!.id)
    // Edit rights bring two buttons, edit and enable/disable, and delete brings one. With both,
    // the strip is 3 × 72 = 216dp wide.
    val actionCount = (if (canEdit) 2 else 0) + (if (canDelete) 1 else 0)
    val infoCard = userInfoCard(user)
    if (actionCount == 0) return infoCard

    val actionWidth = dp(actionCount * 72)
    val container = FrameLayout(this).apply {
        clipChildren = true
        layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
    }
    val actions = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END
        layoutParams = FrameLayout.LayoutParams(actionWidth, MATCH_PARENT, Gravity.END)
        if (canEdit) {
            addView(swipeActionButton("编辑", Color.rgb(59, 130, 246)) { loadEditUser(user) }, LinearLayout.LayoutParams(dp(72), MATCH_PARENT))
            // Any status other than ACTIVE, including null, is treated as disabled and offers the
            // enable action in green.
            val enabled = user.status == "ACTIVE"
            addView(swipeActionButton(if (enabled) "停用" else "启用", if (enabled) Color.rgb(245, 158, 11) else green) {
                confirmToggleUser(user)
            }, LinearLayout.LayoutParams(dp(72), MATCH_PARENT))
        }
        if (canDelete) addView(swipeActionButton("删除", errorRed) { confirmDeleteUser(user) }, LinearLayout.LayoutParams(dp(72), MATCH_PARENT))
        translationX = actionWidth.toFloat()
        elevation = dp(4).toFloat()
    }
    infoCard.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    infoCard.elevation = dp(2).toFloat()
    container.addView(infoCard)
    container.addView(actions)
    attachSwipeGesture(infoCard, actions, actionWidth)
    return container
}

fun MainActivity.userInfoCard(user: User): LinearLayout {
    return cardBox().apply {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(title(user.displayName ?: user.phoneNumber ?: user.username, 16), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(statusText(user.status ?: "-"))
        })
        addView(subtitle("账号：${user.phoneNumber ?: user.username}"))
        addView(subtitle("角色：${user.roles.joinToString("、").ifBlank { "—" }}"))
        addView(subtitle("租户：${user.tenantName ?: "未绑定"}  ·  套餐：${user.planName ?: "—"}"))
        // The usage line shows used/max. A missing used count shows 0 and a missing maximum shows
        // "-".
        addView(metaText("额度 ${user.usedCount ?: 0}/${user.maxUsage ?: "-"}  ·  ${formatDate(user.createdAt)}"))
    }
}

// 前景卡片左滑露出操作按钮，松手时超过 35% 宽度则保持展开
fun MainActivity.attachSwipeGesture(foreground: View, actions: View, actionWidth: Int) {
    // Movement below touchSlop counts as a tap, not a drag, which leaves vertical scrolling and
    // taps alone.
    val touchSlop = android.view.ViewConfiguration.get(this).scaledTouchSlop
    var downX = 0f
    var downY = 0f
    var startOffset = 0f
    var dragging = false
    // Each row keeps its own down position, start offset and dragging flag in these captured
    // locals. Only the open row is shared, through the activity fields.
    foreground.setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch on any other row first animates the open row and its strip closed, so at
                // most one row stays open.
                openUserRow?.let { previous ->
                    if (previous !== view) {
                        previous.animate().translationX(0f).setDuration(160).start()
                        openUserActions?.let { it.animate().translationX(it.width.toFloat()).setDuration(160).start() }
                        openUserRow = null
                        openUserActions = null
                    }
                }
                downX = event.rawX
                downY = event.rawY
                // startOffset records the current translation, so a drag on an already open row
                // continues from -actionWidth instead of jumping back.
                startOffset = view.translationX
                dragging = false
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                // Dragging starts only after horizontal travel passes touchSlop and exceeds
                // vertical travel. The parent is then told not to intercept, so a scrolling parent
                // cannot take over the swipe.
                if (!dragging && kotlin.math.abs(dx) > touchSlop && kotlin.math.abs(dx) > kotlin.math.abs(dy)) {
                    dragging = true
                    view.parent.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    // The card is clamped between -actionWidth and 0, and the strip follows it.
                    // With a 216px strip, start 0 and dx -300, the card stops at -216 and the
                    // strip at 0, fully shown. A rightward dx of 50 keeps both closed.
                    view.translationX = (startOffset + dx).coerceIn(-actionWidth.toFloat(), 0f)
                    actions.translationX = actionWidth + view.translationX
                    true
                } else false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    // The row stays open when the card has moved past 35% of the strip. For a 72px
                    // strip the cut-off is -25.2px, so releasing at -30 opens the row and
                    // releasing at -20 closes it.
                    val shouldOpen = view.translationX < -actionWidth * 0.35f
                    view.animate().translationX(if (shouldOpen) -actionWidth.toFloat() else 0f).setDuration(180).start()
                    actions.animate().translationX(if (shouldOpen) 0f else actionWidth.toFloat()).setDuration(180).start()
                    openUserRow = if (shouldOpen) view else null
                    openUserActions = if (shouldOpen) actions else null
                } else if (startOffset < 0f) {
                    view.animate().translationX(0f).setDuration(160).start()
                    actions.animate().translationX(actionWidth.toFloat()).setDuration(160).start()
                    openUserRow = null
                    openUserActions = null
                }
                // Interception is allowed again on every release or cancel, whether or not a drag
                // took place.
                view.parent.requestDisallowInterceptTouchEvent(false)
                true
            }
            else -> false
        }
    }
}

fun MainActivity.showCreateUser() = runBusy("加载套餐中...") {
    // Only active plans are offered. Their list order fixes the spinner positions used when the
    // user is created.
    val plans = api.planRecords().filter { it.isActive }
    ui { showCreateUserForm(plans) }
}

fun MainActivity.showCreateUserForm(plans: List<PlanRecord>) {
    setBase(NAV_PROFILE)
    root.addView(pageHeading("新增用户", "手机号将作为登录账号"))
    val phone = input("手机号").apply { inputType = InputType.TYPE_CLASS_PHONE }
    val password = input("初始密码").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
    val nickname = input("显示名称（可选）")
    // Labels show the plan name, usage count and the raw price value; the price is not formatted
    // to two decimals here.
    val planLabels = plans.map { "${it.name}（${it.maxUsage} 次 / ¥${it.price}）" }
    val spinner = Spinner(this).apply {
        adapter = ArrayAdapter(this@showCreateUserForm, android.R.layout.simple_spinner_dropdown_item, planLabels)
        background = roundedSurface(surface, 12, border)
        layoutParams = lp(MATCH_PARENT, dp(48))
    }
    root.addView(cardBox().apply {
        addView(label("手机号")); addView(phone)
        addView(label("初始密码")); addView(password)
        addView(label("显示名称")); addView(nickname)
        addView(label("套餐")); addView(spinner)
        // With no active plans the create button is disabled, which also keeps plans[...] from
        // being indexed on an empty list.
        addView(button("创建用户", plans.isNotEmpty()) {
            val number = phone.text.toString().trim()
            // The number must have 11 digits, start with 1 and have a second digit from 3 to 9.
            // 13800000000 passes; 12800000000 or a 10-digit number fails.
            if (!Regex("^1[3-9]\\d{9}$").matches(number)) { toast("请输入正确的 11 位手机号"); return@button }
            // Password length is checked on the raw text, so leading and trailing spaces count
            // toward the 6 characters.
            if (password.text.length < 6) { toast("密码至少需要 6 位"); return@button }
            runBusy("创建用户中...") {
                api.createUser(number, password.text.toString(), nickname.text.toString().trim(), plans[spinner.selectedItemPosition].id)
                ui { toast("用户创建成功"); loadUsers() }
            }
        }.apply { isEnabled = plans.isNotEmpty() })
        addView(button("取消", false) { loadUsers() })
    })
}

/**
 * Editors without SUPER_ADMIN skip the fetch and pass empty option lists. showEditUser then hides
 * the role, tenant and plan controls and saves only the display name.
 */
fun MainActivity.loadEditUser(user: User) {
    val editorRoles = currentUser?.roles ?: emptyList()
    // 非超级管理员只能修改显示名称，无需加载角色、套餐和租户
    if (!editorRoles.contains("SUPER_ADMIN")) {
        showEditUser(user, roles = emptyList(), plans = emptyList(), tenants = emptyList())
        return
    }
    runBusy("加载编辑信息中...") {
        val roleOptions = api.roles()
        val plans = api.plans()
        val tenants = api.tenants()
        ui { showEditUser(user, roleOptions, plans, tenants) }
    }
}

/**
 * Builds the edit form. Role and tenant spinners have a leading placeholder entry, so position p
 * maps to list index p - 1; the plan spinner has none and maps positions directly. Saving always
 * updates the name first. For SUPER_ADMIN editors it then sends roles, the tenant binding and the
 * plan, in that order.
 */
fun MainActivity.showEditUser(
    user: User,
    roles: List<RoleOption>,
    plans: List<PlanOption>,
    tenants: List<TenantOption>
) {
    setBase(NAV_PROFILE)
    root.addView(pageHeading("编辑用户", user.phoneNumber ?: user.username))
    val nickname = input("显示名称").apply { setText(user.displayName ?: "") }
    // 角色、租户与套餐仅超级管理员可调整
    val canAssignRole = currentUser?.roles?.contains("SUPER_ADMIN") == true
    val roleSpinner = Spinner(this).apply {
        adapter = ArrayAdapter(this@showEditUser, android.R.layout.simple_spinner_dropdown_item,
            listOf("无角色") + roles.map { "${it.name}（${it.roleType}）" })
        // Preselects the first role option whose type the user holds. If the user has several
        // roles, only the first match in option order is shown.
        val existingIndex = roles.indexOfFirst { user.roles.contains(it.roleType) }
        setSelection(if (existingIndex < 0) 0 else existingIndex + 1)
        background = roundedSurface(surface, 12, border)
        layoutParams = lp(MATCH_PARENT, dp(48))
    }
    val tenantSpinner = Spinner(this).apply {
        adapter = ArrayAdapter(this@showEditUser, android.R.layout.simple_spinner_dropdown_item,
            listOf("不绑定租户") + tenants.map { it.name })
        val existingIndex = tenants.indexOfFirst { it.id == user.tenantId }
        setSelection(if (existingIndex < 0) 0 else existingIndex + 1)
        background = roundedSurface(surface, 12, border)
        layoutParams = lp(MATCH_PARENT, dp(48))
    }
    val planSpinner = Spinner(this).apply {
        adapter = ArrayAdapter(this@showEditUser, android.R.layout.simple_spinner_dropdown_item,
            plans.map { "${it.name}（${it.planType}）" })
        // The plan spinner has no placeholder entry, so a match at index i selects position i.
        // Without a match the first plan is preselected.
        val existingIndex = plans.indexOfFirst { it.id == user.planId }
        setSelection(if (existingIndex < 0) 0 else existingIndex)
        background = roundedSurface(surface, 12, border)
        layoutParams = lp(MATCH_PARENT, dp(48))
    }
    // Only USER-role accounts that belong to a tenant are tenant-linked. Their plan spinner is
    // disabled and dimmed, and no plan change is sent for them.
    val tenantLinkedPlan = user.tenantId != null && user.roles.contains("USER")
    // 租户下的普通用户套餐由租户继承，不可单独修改
    planSpinner.isEnabled = !tenantLinkedPlan
    planSpinner.alpha = if (tenantLinkedPlan) 0.5f else 1f
    // Changing the role immediately enables or disables the tenant spinner. The direct call after
    // this sets the right initial state for the preselected role.
    roleSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) =
            updateTenantAvailability(roles, roleSpinner, tenantSpinner)
        override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
    }
    updateTenantAvailability(roles, roleSpinner, tenantSpinner)
    root.addView(cardBox().apply {
        addView(label("显示名称")); addView(nickname)
        if (canAssignRole) {
            addView(label("角色")); addView(roleSpinner)
            addView(label("所属租户")); addView(tenantSpinner)
            addView(label("套餐")); addView(planSpinner)
            if (tenantLinkedPlan) {
                addView(noticeText("该用户套餐由所属租户继承，不能单独修改", Color.rgb(185, 122, 20)))
            } else {
                addView(noticeText("更换为付费套餐会扣除用户余额，余额不足时无法分配。", Color.rgb(185, 122, 20)))
            }
        }
        addView(button("保存修改", true) {
            if (nickname.text.isBlank()) { toast("显示名称不能为空"); return@button }
            runBusy("保存中...") {
                api.updateUser(user.id, nickname.text.toString().trim())
                if (canAssignRole) {
                    // 选择“无角色”时清空角色分配
                    val selectedRoleId = roles.getOrNull(roleSpinner.selectedItemPosition - 1)?.id
                    api.assignRoles(user.id, listOfNotNull(selectedRoleId))
                    val selectedRole = roles.getOrNull(roleSpinner.selectedItemPosition - 1)
                    // 平台管理员角色不绑定租户
                    val selectedTenant = if (selectedRole?.roleType != "SUPER_ADMIN" && selectedRole?.roleType != "OPERATIONS_ADMIN")
                        tenants.getOrNull(tenantSpinner.selectedItemPosition - 1) else null
                    // A tenant call is made only when the chosen tenant id differs from the
                    // current one. Moving between two tenants uses bindTenant alone, with no
                    // unbind first.
                    if (selectedTenant?.id != user.tenantId) {
                        if (selectedTenant == null) api.unbindTenant(user.id)
                        else api.bindTenant(user.id, selectedTenant.id)
                    }
                    // A plan call is sent only for accounts that are not tenant-linked, and only
                    // when the chosen plan id differs from the user's current planId or the user
                    // has none.
                    if (!tenantLinkedPlan) {
                        val planId = plans.getOrNull(planSpinner.selectedItemPosition)?.id
                        if (planId != null && (user.planId == null || planId != user.planId)) {
                            api.assignPlan(user.id, planId)
                        }
                    }
                }
                ui { toast("保存成功"); loadUsers() }
            }
        })
        addView(button("取消", false) { loadUsers() })
    })
}

/**
 * Position 0, the no-role entry, gives a null role and leaves the tenant spinner enabled. Only
 * SUPER_ADMIN and OPERATIONS_ADMIN disable it and dim it to 0.5 alpha.
 */
private fun MainActivity.updateTenantAvailability(
    roleOptions: List<RoleOption>,
    roleSpinner: Spinner,
    tenantSpinner: Spinner
) {
    val role = roleOptions.getOrNull(roleSpinner.selectedItemPosition - 1)
    val enabled = role?.roleType != "SUPER_ADMIN" && role?.roleType != "OPERATIONS_ADMIN"
    tenantSpinner.isEnabled = enabled
    tenantSpinner.alpha = if (enabled) 1f else 0.5f
}

fun MainActivity.confirmToggleUser(user: User) {
    // The label comes from the status at render time: ACTIVE offers disable, and any other status
    // offers enable. toggleUser receives only the id.
    val action = if (user.status == "ACTIVE") "停用" else "启用"
    AlertDialog.Builder(this)
        .setTitle("$action 用户")
        .setMessage("确定要${action} ${user.displayName ?: user.phoneNumber ?: user.username} 吗？")
        .setNegativeButton("取消", null)
        .setPositiveButton("确定") { _, _ ->
            runBusy("${action}中...") {
                api.toggleUser(user.id)
                ui {
                    toast("已${action}")
                    loadUsers()
                }
            }
        }
        .show()
}

fun MainActivity.confirmDeleteUser(user: User) {
    AlertDialog.Builder(this)
        .setTitle("删除用户")
        .setMessage("确定删除 ${user.displayName ?: user.phoneNumber ?: user.username}？删除后该账号不能再登录；同手机号重新注册会覆盖原账号基本信息。")
        .setNegativeButton("取消", null)
        .setPositiveButton("删除") { _, _ ->
            runBusy("删除中...") {
                api.deleteUser(user.id)
                ui {
                    toast("用户已删除")
                    loadUsers()
                }
            }
        }
        .show()
}

/**
 * SUPER_ADMIN passes every permission check. Other users need the exact code in
 * currentUser.permissions, and a null currentUser always gives false.
 */
fun MainActivity.hasPermission(permission: String): Boolean {
    return currentUser?.roles?.contains("SUPER_ADMIN") == true || currentUser?.permissions?.contains(permission) == true
}

/**
 * Needs a SUPER_ADMIN or OPERATIONS_ADMIN role and USER:CREATE. For SUPER_ADMIN the second check
 * always passes, through hasPermission.
 */
fun MainActivity.canCreateUser(): Boolean {
    val managementRoles = currentUser?.roles?.filter {
        it == "SUPER_ADMIN" || it == "OPERATIONS_ADMIN"
    } ?: emptyList()
    return managementRoles.isNotEmpty() && hasPermission("USER:CREATE")
}

/**
 * Shows one page of orders, with a zero-based page index and a one-based page number in the
 * heading. Paging assumes 20 orders per page. With total 45, page 0 (20 < 45) and page 1 (40 < 45)
 * offer next, and page 2 (60) does not.
 */
fun MainActivity.showFinanceOrders(page: Int = 0) {
    runBusy("加载订单明细...") {
        val result = api.financeOrders(page)
        ui {
            setBase(NAV_PROFILE)
            root.addView(mobileBackAction("返回财务管理") { loadFinance() })
            root.addView(pageHeading("订单明细", "共 ${result.total} 条 · 第 ${page + 1} 页"))
            // Known statuses are mapped to display text and unknown ones are shown as they are.
            // listOfNotNull drops any null parts before they are joined into lines.
            result.items.forEach { item ->
                val statusText = when (item.status) {
                    "SUCCESS" -> "成功"
                    "TEST_SUCCESS" -> "测试订单"
                    "PENDING" -> "待支付"
                    "REFUNDED" -> "已退款"
                    "CLOSED" -> "已关闭"
                    else -> item.status
                }
                root.addView(label(listOfNotNull(item.title, item.subtitle, item.detail, statusText).joinToString("\n")).apply { setPadding(dp(12), dp(12), dp(12), dp(12)) })
            }
            if (result.items.isEmpty()) root.addView(emptyText("暂无订单"))
            if (page > 0) root.addView(button("上一页", false) { showFinanceOrders(page - 1) })
            if ((page + 1) * 20 < result.total) root.addView(button("下一页", false) { showFinanceOrders(page + 1) })
        }
    }
}
