/*
 * Holds fixed pieces of Compose UI as lambda-valued properties, so each is created once and can be
 * handed to lists, rows, surfaces and buttons elsewhere as slot content. Lambdas with a
 * LazyItemScope receiver fit the content of a lazy list item, those with a RowScope receiver fit
 * slots that lay out their content in a Row, and those with no receiver fit plain slots such as
 * Surface content. None takes arguments or holds state, so each draws the same thing every time it
 * is invoked. Where one property uses another, declaration order matters, because the object
 * initialises its properties top to bottom.
 */
package com.cybevel.imagestudio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The outer object only groups the inner one. Like any Kotlin object, it is initialised on first
 * access.
 */
internal object ComposableSingletons {
    internal object ComposeScreensKt {
        /**
         * Full-width 10 dp band painted with PageBottom, placed as a list item after the page
         * content.
         */
        val pageBottomGap: @Composable LazyItemScope.() -> Unit = @Composable {
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .background(PageBottom)
            )
        }
        /**
         * The label's weight(1f) takes all width left after the chevron is measured. This keeps
         * the chevron at the right edge whatever the label length, with 18 dp side padding.
         */
        val changePasswordRow: @Composable () -> Unit = @Composable {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 17.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("修改密码", modifier = Modifier.weight(1f), color = Ink, fontSize = 17.sp)
                Text("›", color = Color(0xFFB3BEC4), fontSize = 30.sp, fontWeight = FontWeight.Light)
            }
        }
        /**
         * The 18 dp start inset equals the rows' horizontal padding, so the 0.5 dp line begins
         * under the label text and not at the screen edge.
         */
        val rowDivider: @Composable LazyItemScope.() -> Unit = @Composable {
            HorizontalDivider(
                Modifier.padding(start = 18.dp),
                thickness = 0.5.dp,
                color = Outline
            )
        }
        /**
         * Same layout as changePasswordRow, with the label 关于 in place of 修改密码.
         */
        val aboutRow: @Composable () -> Unit = @Composable {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 17.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("关于", modifier = Modifier.weight(1f), color = Ink, fontSize = 17.sp)
                Text("›", color = Color(0xFFB3BEC4), fontSize = 30.sp, fontWeight = FontWeight.Light)
            }
        }
        /**
         * This matches logoutGap and differs from pageBottomGap only in background colour.
         */
        val settingsTopGap: @Composable LazyItemScope.() -> Unit = @Composable {
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .background(WeChatBackground)
            )
        }
        /**
         * Unlike the chevron rows, this is a fixed 58 dp Box with the label centred and no
         * trailing chevron.
         */
        val logoutRow: @Composable () -> Unit = @Composable {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(58.dp), contentAlignment = Alignment.Center
            ) {
                Text("退出登录", color = Ink, fontSize = 17.sp)
            }
        }
        /**
         * The long label still leaves room for the chevron, because weighted children are measured
         * after the unweighted chevron and only get the remaining width.
         */
        val policyRow: @Composable () -> Unit = @Composable {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 17.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "用户服务协议与隐私政策",
                    modifier = Modifier.weight(1f),
                    color = Ink,
                    fontSize = 17.sp
                )
                Text("›", color = Color(0xFFB3BEC4), fontSize = 30.sp, fontWeight = FontWeight.Light)
            }
        }
        /**
         * fillMaxWidth lets the padded message span the list width. noSchemesText omits it and
         * only wraps its text.
         */
        val noDataText: @Composable LazyItemScope.() -> Unit = @Composable {
            Text(
                "暂无数据",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(28.dp), color = MutedInk
            )
        }
        /**
         * Draws exactly what settingsTopGap draws.
         */
        val logoutGap: @Composable LazyItemScope.() -> Unit = @Composable {
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .background(WeChatBackground)
            )
        }
        /**
         * Has no receiver, so its type matches Surface's content parameter. It pads only, so the
         * text wraps its own width inside the full-width Surface.
         */
        val noFinanceDataText: @Composable () -> Unit = @Composable {
            Text(
                "暂无财务数据",
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 20.dp),
                color = MutedInk,
                fontSize = 15.sp
            )
        }
        /**
         * This must stay below noFinanceDataText. Object properties initialise in declaration
         * order, so a forward reference would pass null as content.
         */
        val noFinanceDataCard: @Composable LazyItemScope.() -> Unit = @Composable {
            Surface(
                Modifier.fillMaxWidth(),
                color = Color.White,
                content = noFinanceDataText
            )
        }
        /**
         * Same layout as noDataText, with a pull-to-refresh hint in the message.
         */
        val noTasksText: @Composable LazyItemScope.() -> Unit = @Composable {
            Text(
                "暂无任务记录，下拉可刷新",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(28.dp), color = MutedInk
            )
        }
        /**
         * Sets no style, so the text takes the default text style and colour from its
         * surroundings.
         */
        val searchPlaceholder: @Composable () -> Unit = @Composable {
            Text("搜索系列、名称、品牌")
        }
        /**
         * The RowScope receiver matches slots that place content in a Row, such as Material3
         * button content.
         */
        val searchButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text("查询")
        }
        /**
         * Bold 16 sp heading with no padding of its own; any spacing comes from the list around
         * it.
         */
        val schemesHeading: @Composable LazyItemScope.() -> Unit = @Composable {
            Text(
                "方案",
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
        }
        val noSchemesText: @Composable LazyItemScope.() -> Unit = @Composable {
            Text(
                "暂无可用方案，下拉可刷新",
                modifier = Modifier.padding(28.dp),
                color = MutedInk
            )
        }
        /**
         * allBrandsLabel draws the same text. The two are separate properties, so each filter gets
         * its own value.
         */
        val allGroupsLabel: @Composable () -> Unit = @Composable {
            Text("全部")
        }
        val allBrandsLabel: @Composable () -> Unit = @Composable {
            Text("全部")
        }
        /**
         * Smaller 13 sp label, also typed for a Row-scoped slot like searchButtonLabel.
         */
        val confirmReferenceLabel: @Composable RowScope.() -> Unit = @Composable {
            Text("确认参考并继续", fontSize = 13.sp)
        }
    }
}
