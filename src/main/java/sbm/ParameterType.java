package sbm;

/**
 * 値の種類
 */
public enum ParameterType {
    /** 整数型 */
    TYPE_INTEGER,
    /** 実数型 */
    TYPE_REAL,
    /** 文字列型 */
    TYPE_STRING,
}
