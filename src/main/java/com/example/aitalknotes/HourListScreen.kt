package com.example.aitalknotes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/** その日の日ごとのログを時刻順に、時の見出しの下へ並べる。 */
@Composable
fun HourListScreen(nav: NavHostController, day: String) {
    val vm = appViewModel()
    val byHour = vm.dailyLogs.filter { it.dayKey == day }
        .sortedWith(DailyLogStartThenComparator(DailyLogDayKeyComparator()))
        .groupBy { formatTime(it.startMillis).take(2) }
    SubScreen(day, nav) {
        if (byHour.isEmpty()) item { Text("この日のログはありません", Modifier.padding(16.dp)) }
        byHour.forEach { (hour, entries) ->
            item(key = "hour:$hour") {
                Text("${hour}時", Modifier.padding(start = 16.dp, top = 12.dp), style = MaterialTheme.typography.titleSmall)
            }
            items(entries.size, key = { entries[it].id }) { i ->
                val e = entries[i]
                Card(onClick = { nav.navigate("detail/${e.id}") }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(e.timeRange, style = MaterialTheme.typography.labelMedium)
                        Text(e.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
