/*
 * Wires the app's SQLite schema into Room: it creates, drops, validates and tracks the `workflows`
 * and `workflow_history` tables and hands out the single WorkflowDao. Room asks for the open
 * delegate when a connection is opened. Its createAllTables runs on a fresh file, onValidateSchema
 * checks an existing file against the expected columns, and onOpen starts change tracking. The
 * invalidation tracker, clearAllTables and createAllTables all name the same two tables, so adding
 * a table means updating each of these lists together with the validation code.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ACTUAL_ANNOTATIONS_NOT_MATCH_EXPECT")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built once on the first workflowDao() call and reused afterwards. Kotlin's default lazy mode
   * is synchronized, so concurrent first calls still yield one instance bound to this database.
   */
  private val _workflowDao: Lazy<WorkflowDao> = lazy {
    WorkflowDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 2 is the schema version. The first hash is the same string written into
    // room_master_table below, so the stored schema identity can be checked against this
    // delegate's.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "cca98b4c155692c7428883e7a60c65c3", "860874e7f60e210717c9bc6ac8d7739f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS lets this run against a file that already has the tables without failing.
        // Every column is NOT NULL, which the validation below mirrors with notNull = true.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workflows` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `iconName` TEXT NOT NULL, `colorHex` TEXT NOT NULL, `blocksJson` TEXT NOT NULL, `isBuiltIn` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `triggerType` TEXT NOT NULL, `triggerParam` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workflow_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `workflowId` INTEGER NOT NULL, `workflowName` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isSuccess` INTEGER NOT NULL, `logs` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one master row, overwriting any earlier hash instead of
        // failing on the fixed id.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cca98b4c155692c7428883e7a60c65c3')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `workflows`")
        connection.execSQL("DROP TABLE IF EXISTS `workflow_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, after creation or migration, so observers of these tables get change
        // notifications.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step; this schema declares no shadow tables in the tracker
        // map.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsWorkflows: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, not-null, primary-key position and default. Only `id` has
        // position 1; every other column uses 0, meaning it is not part of the key.
        _columnsWorkflows.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflows.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflows.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflows.put("iconName", TableInfo.Column("iconName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflows.put("colorHex", TableInfo.Column("colorHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflows.put("blocksJson", TableInfo.Column("blocksJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflows.put("isBuiltIn", TableInfo.Column("isBuiltIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflows.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflows.put("triggerType", TableInfo.Column("triggerType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflows.put("triggerParam", TableInfo.Column("triggerParam", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkflows: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkflows: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkflows: TableInfo = TableInfo("workflows", _columnsWorkflows, _foreignKeysWorkflows, _indicesWorkflows)
        // Reads the live table's actual columns, foreign keys and indices so they can be compared
        // with the expected description built above.
        val _existingWorkflows: TableInfo = read(connection, "workflows")
        // Any difference fails validation at once. For example, a `workflows` table missing
        // `triggerParam` returns false with a message listing
        // "workflows(com.example.data.Workflow)" followed by the expected and found layouts.
        if (!_infoWorkflows.equals(_existingWorkflows)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |workflows(com.example.data.Workflow).
              | Expected:
              |""".trimMargin() + _infoWorkflows + """
              |
              | Found:
              |""".trimMargin() + _existingWorkflows)
        }
        // Reached only when `workflows` matched, so at most one table's mismatch is reported per
        // open.
        val _columnsWorkflowHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkflowHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflowHistory.put("workflowId", TableInfo.Column("workflowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflowHistory.put("workflowName", TableInfo.Column("workflowName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflowHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflowHistory.put("isSuccess", TableInfo.Column("isSuccess", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkflowHistory.put("logs", TableInfo.Column("logs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkflowHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkflowHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkflowHistory: TableInfo = TableInfo("workflow_history", _columnsWorkflowHistory, _foreignKeysWorkflowHistory, _indicesWorkflowHistory)
        val _existingWorkflowHistory: TableInfo = read(connection, "workflow_history")
        if (!_infoWorkflowHistory.equals(_existingWorkflowHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |workflow_history(com.example.data.WorkflowHistory).
              | Expected:
              |""".trimMargin() + _infoWorkflowHistory + """
              |
              | Found:
              |""".trimMargin() + _existingWorkflowHistory)
        }
        // Both tables matched in columns, foreign keys and indices, so the message is null.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The two empty maps mean no shadow or view tables take part; invalidation is tracked on the
    // two named tables only.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "workflows", "workflow_history")
  }

  public override fun clearAllTables() {
    // Deletes the rows of both tables while keeping their structure and the master row.
    super.performClear(false, "workflows", "workflow_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Only WorkflowDao is listed, using the converter list that its implementation reports.
    _typeConvertersMap.put(WorkflowDao::class, WorkflowDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // A new empty set on each call: no auto-migration specs are declared.
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // Returns an empty list whatever specs are passed in, so no automatic migrations are
    // contributed here.
    return _autoMigrations
  }

  /**
   * Each call returns the same lazily created DAO.
   */
  public override fun workflowDao(): WorkflowDao = _workflowDao.value
}
