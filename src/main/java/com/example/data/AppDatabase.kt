/*
 * Keeps one Room database per process for workflows and their run history, and seeds it with three
 * built-in template workflows when it finds no workflows stored. getDatabase builds the instance
 * lazily under a lock and publishes it through a volatile field. The seeding then runs as a
 * coroutine on the caller's scope, so it can still be under way when getDatabase returns.
 * populateDatabase builds each template as a list of blocks, serialises it with Block.toJsonArray
 * into the workflow's blocksJson, and inserts it through the DAO.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * With version 2 and destructive fallback, raising the version without a migration drops every
 * stored workflow, templates included.
 */
@Database(entities = [Workflow::class, WorkflowHistory::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the body; this DAO serves both the empty-table check and the template inserts
     * below.
     */
    abstract fun workflowDao(): WorkflowDao

    /**
     * Its fields are shared by every caller in the process, so the database is opened at most
     * once.
     */
    companion object {
        /**
         * Volatile makes an INSTANCE written inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Only the call that builds the database uses its scope to seed templates; later calls
         * return the stored instance and ignore both arguments.
         */
        fun getDatabase(context: Context, scope: CoroutineScope): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock because another thread may have built the database
                // while this one waited; the return leaves getDatabase at once from inside let.
                INSTANCE?.let { return it }
                // The application context is used so the singleton does not hold on to the
                // activity or other short-lived context it was called with.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "workflow_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                // Stored before the lock is released, so a thread waiting on the lock finds the
                // instance at the re-check instead of building a second one.
                INSTANCE = instance
                // A new install has an empty table: the templates are stored once, on its first start.
                scope.launch {
                    val dao = instance.workflowDao()
                    // The check runs once per process, on the first call, so if the user deletes
                    // every workflow the three templates return at the next start; a table holding
                    // even one workflow is left as it is.
                    if (dao.getWorkflowCount() == 0) populateDatabase(dao)
                }
                // The synchronized block yields this value, which becomes getDatabase's result on
                // the building path.
                instance
            }
        }

        /**
         * 初期テンプレートワークフローを作成し、データベースに投入します。
         */
        suspend fun populateDatabase(dao: WorkflowDao) {
            // 1. 起床時ルーティンワークフロー
            val morningBlocks = listOf(
                Block.createDefaultTemplate(BlockType.START),
                Block(
                    id = "m1",
                    type = BlockType.SPEAK,
                    params = mapOf("text" to "おはようございます！今日も素晴らしい一日を始めましょう。自動起床チェックを開始します。")
                ),
                Block(
                    id = "m2",
                    type = BlockType.VIBRATE,
                    params = mapOf("duration" to "1000", "pattern" to "Long")
                ),
                Block(
                    id = "m3",
                    type = BlockType.DELAY,
                    params = mapOf("duration_sec" to "2")
                ),
                Block(
                    id = "m4",
                    type = BlockType.TOAST,
                    params = mapOf("message" to "朝のストレッチをしましょう！")
                ),
                Block(
                    id = "m5",
                    type = BlockType.SOUND,
                    params = mapOf("sound_type" to "Notification")
                )
            )
            // The three inserts run one after another, in the order morning routine, SOS, then
            // battery check, and each is awaited before the next block list is built. Every param
            // value is a string, even when it is a number such as "1000" or "2". After the spoken
            // greeting, the morning list runs a one-second vibration, a 2-second DELAY, a toast,
            // and a notification sound.
            dao.insertWorkflow(
                Workflow(
                    name = "☀️ 朝のルーティン",
                    description = "音声ガイダンス、バイブレーション、アラートを連続でテストします。",
                    iconName = "wb_sunny",
                    colorHex = "#FF9800",
                    blocksJson = Block.toJsonArray(morningBlocks),
                    isBuiltIn = true
                )
            )

            // 2. SOSモールス信号ワークフロー
            val morseBlocks = listOf(
                Block.createDefaultTemplate(BlockType.START),
                Block(
                    id = "mo1",
                    type = BlockType.TOAST,
                    params = mapOf("message" to "緊急モールス信号（SOSパターン）を発信します...")
                ),
                // S: 3 短短短 (v1, v2, v3)
                Block("v1", BlockType.VIBRATE, mapOf("duration" to "200", "pattern" to "Short")),
                Block("d1", BlockType.DELAY, mapOf("duration_sec" to "1")),
                Block("v2", BlockType.VIBRATE, mapOf("duration" to "200", "pattern" to "Short")),
                Block("d2", BlockType.DELAY, mapOf("duration_sec" to "1")),
                Block("v3", BlockType.VIBRATE, mapOf("duration" to "200", "pattern" to "Short")),
                Block("d3", BlockType.DELAY, mapOf("duration_sec" to "1")),
                
                // O: 3 長長長 (v4, v5, v6)
                Block("v4", BlockType.VIBRATE, mapOf("duration" to "600", "pattern" to "Long")),
                Block("d4", BlockType.DELAY, mapOf("duration_sec" to "1")),
                Block("v5", BlockType.VIBRATE, mapOf("duration" to "600", "pattern" to "Long")),
                Block("d5", BlockType.DELAY, mapOf("duration_sec" to "1")),
                Block("v6", BlockType.VIBRATE, mapOf("duration" to "600", "pattern" to "Long")),
                Block("d6", BlockType.DELAY, mapOf("duration_sec" to "1")),
                
                // S: 3 短短短 (v7, v9, v10) と終了アナウンス (v8)
                Block("v7", BlockType.VIBRATE, mapOf("duration" to "200", "pattern" to "Short")),
                Block("d7", BlockType.DELAY, mapOf("duration_sec" to "1")),
                Block("v9", BlockType.VIBRATE, mapOf("duration" to "200", "pattern" to "Short")),
                Block("d8", BlockType.DELAY, mapOf("duration_sec" to "1")),
                Block("v10", BlockType.VIBRATE, mapOf("duration" to "200", "pattern" to "Short")),
                Block("v8", BlockType.SPEAK, mapOf("text" to "シグナルは正常に終了しました。"))
            )
            // Short pulses last 200 ms and long ones 600 ms, three times as long, so the two can
            // be told apart. DELAY takes seconds, not milliseconds, so each gap lasts as long as
            // five short pulses, and the eight gaps add 8 seconds in all.
            dao.insertWorkflow(
                Workflow(
                    name = "🚨 SOS モールス信号",
                    description = "バイブレーションの長短を組み合わせてSOSのモールス符号を表現します。",
                    iconName = "emergency",
                    colorHex = "#F44336",
                    blocksJson = Block.toJsonArray(morseBlocks),
                    isBuiltIn = true
                )
            )

            // 3. バッテリー診断ワークフロー (条件分岐ブロックの動作確認)
            val batteryCheckBlocks = listOf(
                Block.createDefaultTemplate(BlockType.START),
                Block(
                    id = "bc1",
                    type = BlockType.IF_BATTERY,
                    params = mapOf("operand" to "Greater Than", "value" to "49"),
                    subBlocks = listOf(
                        Block("bc1_sub1", BlockType.SPEAK, mapOf("text" to "バッテリーは5割以上あります。元気です！")),
                        Block("bc1_sub2", BlockType.TOAST, mapOf("message" to "バッテリー状態良好：50%以上"))
                    )
                ),
                Block(
                    id = "bc2",
                    type = BlockType.IF_BATTERY,
                    params = mapOf("operand" to "Less Than", "value" to "50"),
                    subBlocks = listOf(
                        Block("bc2_sub1", BlockType.SPEAK, mapOf("text" to "バッテリーが5割未満です。充電を検討してください。")),
                        Block("bc2_sub2", BlockType.VIBRATE, mapOf("duration" to "800", "pattern" to "Double Pulse"))
                    )
                )
            )
            // Branch actions sit in the children of each IF_BATTERY block, so they are serialised
            // nested inside it rather than as top-level steps. Both branches split on a battery
            // level of 50: levels are whole numbers, so greater than 49 takes 50 itself.
            dao.insertWorkflow(
                Workflow(
                    name = "🔋 バッテリー診断",
                    description = "現在のデバイスのバッテリーレベルに応じて異なる応答ブロックを分岐処理します。",
                    iconName = "battery_charging_full",
                    colorHex = "#4CAF50",
                    blocksJson = Block.toJsonArray(batteryCheckBlocks),
                    isBuiltIn = true
                )
            )
        }
    }
}
