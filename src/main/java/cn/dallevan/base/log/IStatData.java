package cn.dallevan.base.log;

/**
 * The business a stat is about.
 */
public interface IStatData {
    int getBizId();

    int getBizType();
}
