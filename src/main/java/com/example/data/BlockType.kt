/*
 * Defines the fixed catalogue of block kinds a workflow can be built from. Each kind carries a
 * category label, a Japanese default title, an icon key and a color. All four values are plain
 * strings, so any grouping, lookup or color parsing done elsewhere depends on their exact
 * spelling. Entry order sets each constant's ordinal and the order that values() returns.
 */
package com.example.data

/**
 * category takes one of five strings here (Trigger, Action, Control, Logic, System). colorHex is
 * always a #RRGGBB string, and colors are not unique across entries.
 */
enum class BlockType(
    val category: String,
    val defaultTitle: String,
    val iconName: String,
    val colorHex: String
) {
    // Trigger
    START(
        category = "Trigger",
        defaultTitle = "実行開始",
        iconName = "play",
        colorHex = "#4CAF50" // Green
    ),

    // Actions
    TOAST(
        category = "Action",
        defaultTitle = "トーストを表示",
        iconName = "chat_bubble",
        colorHex = "#2196F3" // Blue
    ),
    SPEAK(
        category = "Action",
        defaultTitle = "テキストを読み上げ (TTS)",
        iconName = "volume_up",
        colorHex = "#3F51B5" // Indigo
    ),
    VIBRATE(
        category = "Action",
        defaultTitle = "バイブレーション",
        iconName = "vibration",
        colorHex = "#FF9800" // Orange
    ),
    SOUND(
        category = "Action",
        defaultTitle = "サウンドを再生",
        iconName = "music_note",
        colorHex = "#9C27B0" // Purple
    ),
    /**
     * Its category is Control, so grouping by category puts it with COMMENT and ALERT_DIALOG
     * rather than with the Action entries listed around it.
     */
    DELAY(
        category = "Control",
        defaultTitle = "待機 (秒)",
        iconName = "timer",
        colorHex = "#FF5722" // Deep Orange
    ),
    LOG(
        category = "Action",
        defaultTitle = "履歴ログに保存",
        iconName = "receipt_long",
        colorHex = "#009688" // Teal
    ),

    // Logic
    LOOP(
        category = "Logic",
        defaultTitle = "N回繰り返す",
        iconName = "repeat",
        colorHex = "#E91E63" // Pink
    ),
    IF_BATTERY(
        category = "Logic",
        defaultTitle = "もしバッテリー残量チェック",
        iconName = "battery_charging_full",
        colorHex = "#795548" // Brown
    ),
    /**
     * Shares #E040FB with TAKE_PHOTO, so these two blocks cannot be told apart by color alone.
     */
    IF_COMPARE(
        category = "Logic",
        defaultTitle = "もし値の比較なら (If)",
        iconName = "alt_route",
        colorHex = "#E040FB" // Purple accent
    ),

    // System Operations
    SET_VARIABLE(
        category = "System",
        defaultTitle = "変数を設定する",
        iconName = "border_color",
        colorHex = "#00E676" // Green Accent
    ),
    /**
     * Uses the same System category and #00E676 color as SET_VARIABLE and all the GET_ entries
     * that follow.
     */
    CALCULATE(
        category = "System",
        defaultTitle = "変数を計算する",
        iconName = "calculate",
        colorHex = "#00E676" // Green Accent
    ),
    SET_SETTING(
        category = "System",
        defaultTitle = "システム機能の設定と操作",
        iconName = "settings_suggest",
        colorHex = "#7E57C2" // Deep Purple
    ),
    GET_BATTERY(
        category = "System",
        defaultTitle = "バッテリー残量を取得",
        iconName = "battery_std",
        colorHex = "#00E676" // Green Accent
    ),
    GET_TIME(
        category = "System",
        defaultTitle = "今の時間を取得",
        iconName = "schedule",
        colorHex = "#00E676"
    ),
    GET_DATE(
        category = "System",
        defaultTitle = "今の日付を取得",
        iconName = "calendar_today",
        colorHex = "#00E676"
    ),
    GET_ANDROID_VERSION(
        category = "System",
        defaultTitle = "Androidバージョンを取得",
        iconName = "phone_android",
        colorHex = "#00E676"
    ),
    GET_DEVICE_INFO(
        category = "System",
        defaultTitle = "デバイス情報・RAM/ROMを取得",
        iconName = "info",
        colorHex = "#00E676"
    ),
    GET_GPS(
        category = "System",
        defaultTitle = "GPS（位置情報）を取得",
        iconName = "location_on",
        colorHex = "#00E676"
    ),
    GET_ACCELERATION(
        category = "System",
        defaultTitle = "加速度センサーを取得",
        iconName = "sensors",
        colorHex = "#00E676"
    ),
    GET_CPU_TEMP(
        category = "System",
        defaultTitle = "CPU温度を取得",
        iconName = "thermostat",
        colorHex = "#00E676"
    ),

    // Additional blocks
    CREATE_TEXT(
        category = "System",
        defaultTitle = "テキスト作成・結合",
        iconName = "description",
        colorHex = "#00B0FF" // Light Blue
    ),
    /**
     * The additional entries span four categories (System, Action, Control, Logic), so position in
     * this list says nothing about a block's category; only the category string does.
     */
    TAKE_PHOTO(
        category = "Action",
        defaultTitle = "［背面/前面］カメラで撮影",
        iconName = "photo_camera",
        colorHex = "#E040FB" // Purple accent
    ),
    WRITE_FILE(
        category = "Action",
        defaultTitle = "テキストをファイルに保存",
        iconName = "save",
        colorHex = "#00B0FF" // Light blue
    ),
    SYSTEM_NOTIFICATION(
        category = "Action",
        defaultTitle = "システム通知を表示",
        iconName = "notifications",
        colorHex = "#FF9100" // Orange
    ),
    COMMENT(
        category = "Control",
        defaultTitle = "コメント（メモ）",
        iconName = "rate_review",
        colorHex = "#757575" // Gray
    ),
    ALERT_DIALOG(
        category = "Control",
        defaultTitle = "アラート（選択付き）",
        iconName = "web_asset",
        colorHex = "#FF3D00" // Deep orange
    ),
    /**
     * Last constant, so it has the highest ordinal; appending after it keeps existing ordinals,
     * while inserting anywhere earlier shifts them.
     */
    BREAK(
        category = "Logic",
        defaultTitle = "ループから抜ける",
        iconName = "exit_to_app",
        colorHex = "#D50000" // Red accent
    )
}
