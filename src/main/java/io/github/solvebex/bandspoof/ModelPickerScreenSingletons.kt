package io.github.solvebex.bandspoof

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.Icon

/**
 * 机型列表返回图标。
 */
@Composable
private fun TopLeftBackIcon() = Icon(
    painter = painterResource(R.drawable.ic_back),
    contentDescription = "返回",
    modifier = Modifier.size(24.dp)
)

/**
 * 搜索框前导图标。
 */
@Composable
private fun SearchLeadingIcon() = Icon(
    painter = painterResource(R.drawable.ic_search),
    contentDescription = null,
    modifier = Modifier.size(20.dp)
)
