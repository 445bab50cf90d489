package com.example.aitalknotes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/** 日ごとのログがある日を新しい順に、件数つきで並べる。日を選ぶとその日の時間別一覧へ。 */
@Composable
fun DatePickerScreen(nav: NavHostController) {
    val vm = appViewModel()
    val counts = vm.dailyLogs.groupingBy { it.dayKey }.eachCount()
    val days = counts.keys.sortedWith(DescendingStringComparator())
    SubScreen("日付から探す", nav) {
        if (days.isEmpty()) item { Text("ログのある日はまだありません", Modifier.padding(16.dp)) }
        items(days.size, key = { days[it] }) { i ->
            Card(onClick = { nav.navigate("hourList/${days[i]}") }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                Text("${days[i]}（${counts[days[i]]}件）", Modifier.padding(16.dp))
            }
        }
    }
}
