/* 替身：平台 kd.bos 的操作选项。 */
package kd.bos.dataentity;

public class OperateOption {
}
