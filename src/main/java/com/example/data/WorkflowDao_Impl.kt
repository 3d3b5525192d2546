/*
 * Implements WorkflowDao with Room's statement API over two tables, workflows and
 * workflow_history. Writes go through adapter objects that own their SQL and bind entity fields by
 * position. Workflow insert and update share bindWorkflow, so both statements must keep columns 1
 * to 10 in the same order. Reads either return a Flow from createFlow, which re-runs the query
 * when a listed table changes, or run once through performSuspending. Every prepared statement is
 * closed in a finally block, and workflow rows are mapped by column name in queryWorkflows.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every method borrows a connection from this RoomDatabase for the length of one call.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class WorkflowDao_Impl(
  private val __db: RoomDatabase,
) : WorkflowDao {
  /**
   * nullif(?, 0) lets SQLite assign the id of a workflow whose id is 0.
   */
  private val __insertAdapterOfWorkflow: EntityInsertAdapter<Workflow> = object : EntityInsertAdapter<Workflow>() {
    // With OR REPLACE, a non-zero id that already exists overwrites that row instead of failing.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `workflows` (`id`,`name`,`description`,`iconName`,`colorHex`,`blocksJson`,`isBuiltIn`,`createdAt`,`triggerType`,`triggerParam`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Workflow) {
      bindWorkflow(statement, entity)
    }
  }

  private val __insertAdapterOfWorkflowHistory: EntityInsertAdapter<WorkflowHistory> = object : EntityInsertAdapter<WorkflowHistory>() {
    // Same rules as workflows: id 0 lets SQLite assign one, and an existing id is replaced.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `workflow_history` (`id`,`workflowId`,`workflowName`,`timestamp`,`isSuccess`,`logs`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: WorkflowHistory) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.workflowId)
      statement.bindText(3, entity.workflowName)
      statement.bindLong(4, entity.timestamp)
      // Booleans are stored as 1 or 0 and read back as not-zero.
      statement.bindLong(5, if (entity.isSuccess) 1L else 0L)
      statement.bindText(6, entity.logs)
    }
  }

  private val __deleteAdapterOfWorkflow: EntityDeleteOrUpdateAdapter<Workflow> = object : EntityDeleteOrUpdateAdapter<Workflow>() {
    // Matches by id alone, so other fields of the passed workflow are ignored, and an id with no
    // row deletes nothing.
    protected override fun createQuery(): String = "DELETE FROM `workflows` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Workflow) {
      statement.bindLong(1, entity.id)
    }
  }

  private val __updateAdapterOfWorkflow: EntityDeleteOrUpdateAdapter<Workflow> = object : EntityDeleteOrUpdateAdapter<Workflow>() {
    // Sets every column, id included, to the entity's values. Because the WHERE id is bound from
    // the same entity.id, the row keeps its id. A constraint failure aborts the statement.
    protected override fun createQuery(): String = "UPDATE OR ABORT `workflows` SET `id` = ?,`name` = ?,`description` = ?,`iconName` = ?,`colorHex` = ?,`blocksJson` = ?,`isBuiltIn` = ?,`createdAt` = ?,`triggerType` = ?,`triggerParam` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Workflow) {
      bindWorkflow(statement, entity)
      statement.bindLong(11, entity.id)
    }
  }

  /**
   * Shared by insert and update, so a column added here must take the same position in both SQL
   * strings.
   */
  private fun bindWorkflow(statement: SQLiteStatement, entity: Workflow) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.description)
    statement.bindText(4, entity.iconName)
    statement.bindText(5, entity.colorHex)
    statement.bindText(6, entity.blocksJson)
    statement.bindLong(7, if (entity.isBuiltIn) 1L else 0L)
    statement.bindLong(8, entity.createdAt)
    statement.bindText(9, entity.triggerType)
    statement.bindText(10, entity.triggerParam)
  }

  /**
   * Built-in workflows come first, then newest first. createFlow runs outside a transaction and
   * re-emits whenever the workflows table changes.
   */
  public override fun getAllWorkflows(): Flow<List<Workflow>> = createFlow(__db, false, arrayOf("workflows")) { _connection ->
    queryWorkflows(_connection.prepare("SELECT * FROM workflows ORDER BY isBuiltIn DESC, createdAt DESC"))
  }

  /**
   * One-shot unordered read; the arguments request a read-only connection without a transaction.
   */
  public override suspend fun getAllWorkflowsDirect(): List<Workflow> = performSuspending(__db, true, false) { _connection ->
    queryWorkflows(_connection.prepare("SELECT * FROM workflows"))
  }

  public override suspend fun getWorkflowById(id: Long): Workflow? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM workflows WHERE id = ?")
    _stmt.bindLong(1, id)
    // Null when no row has this id; queryWorkflows has already closed the statement.
    queryWorkflows(_stmt).firstOrNull()
  }

  public override suspend fun getWorkflowCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM workflows")
    try {
      // COUNT(*) always yields one row; the 0 is used only if step returns no row.
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /**
   * The arguments request a writer connection inside a transaction. Returns the row id from
   * insertAndReturnId, which tells a caller that passed id 0 what id it received.
   */
  public override suspend fun insertWorkflow(workflow: Workflow): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorkflow.insertAndReturnId(_connection, workflow)
  }

  /**
   * An id with no row updates nothing and raises no error.
   */
  public override suspend fun updateWorkflow(workflow: Workflow): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfWorkflow.handle(_connection, workflow)
  }

  public override suspend fun deleteWorkflow(workflow: Workflow): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfWorkflow.handle(_connection, workflow)
  }

  /**
   * Newest run first; re-emits on every change to workflow_history, including clearHistory.
   */
  public override fun getAllHistory(): Flow<List<WorkflowHistory>> = createFlow(__db, false, arrayOf("workflow_history")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM workflow_history ORDER BY timestamp DESC")
    try {
      val _result: MutableList<WorkflowHistory> = mutableListOf()
      while (_stmt.step()) {
        _result.add(WorkflowHistory(
          id = _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
          workflowId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "workflowId")),
          workflowName = _stmt.getText(getColumnIndexOrThrow(_stmt, "workflowName")),
          timestamp = _stmt.getLong(getColumnIndexOrThrow(_stmt, "timestamp")),
          isSuccess = _stmt.getLong(getColumnIndexOrThrow(_stmt, "isSuccess")) != 0L,
          logs = _stmt.getText(getColumnIndexOrThrow(_stmt, "logs"))
        ))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * insert discards the assigned id, unlike insertWorkflow.
   */
  public override suspend fun insertHistory(history: WorkflowHistory): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorkflowHistory.insert(_connection, history)
  }

  public override suspend fun clearHistory(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM workflow_history")
    try {
      // A single step runs the DELETE; rows in workflows are untouched.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads every row of a prepared workflows query, then closes the statement.
   */
  private fun queryWorkflows(_stmt: SQLiteStatement): List<Workflow> {
    // Column indexes are looked up by name, so the SELECT * column order doesn't matter, while a
    // missing column throws.
    try {
      val _result: MutableList<Workflow> = mutableListOf()
      while (_stmt.step()) {
        _result.add(Workflow(
          id = _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
          name = _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
          description = _stmt.getText(getColumnIndexOrThrow(_stmt, "description")),
          iconName = _stmt.getText(getColumnIndexOrThrow(_stmt, "iconName")),
          colorHex = _stmt.getText(getColumnIndexOrThrow(_stmt, "colorHex")),
          blocksJson = _stmt.getText(getColumnIndexOrThrow(_stmt, "blocksJson")),
          isBuiltIn = _stmt.getLong(getColumnIndexOrThrow(_stmt, "isBuiltIn")) != 0L,
          createdAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
          triggerType = _stmt.getText(getColumnIndexOrThrow(_stmt, "triggerType")),
          triggerParam = _stmt.getText(getColumnIndexOrThrow(_stmt, "triggerParam"))
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every field maps to an integer or text column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
