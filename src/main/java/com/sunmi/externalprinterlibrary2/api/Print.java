package com.sunmi.externalprinterlibrary2.api;

import android.graphics.Bitmap;

import com.sunmi.externalprinterlibrary2.PropCallback;
import com.sunmi.externalprinterlibrary2.ResultCallback;
import com.sunmi.externalprinterlibrary2.StatusCallback;
import com.sunmi.externalprinterlibrary2.style.AlignStyle;
import com.sunmi.externalprinterlibrary2.style.BarcodeType;
import com.sunmi.externalprinterlibrary2.style.CutterMode;
import com.sunmi.externalprinterlibrary2.style.EncodeType;
import com.sunmi.externalprinterlibrary2.style.ErrorLevel;
import com.sunmi.externalprinterlibrary2.style.HriStyle;
import com.sunmi.externalprinterlibrary2.style.ImageAlgorithm;
import com.sunmi.externalprinterlibrary2.style.UnderlineStyle;

/**
 *
 * 打印接口
 *
 * 包含两种类型接口：
 * 1. 直接调用： 直接发送到打印机，执行完成后再返回结果
 * 2. 事务打印： 数据会被缓存到打印机内存，避免处理耗时，多次调用而频繁查询状态。最后调用提交接口统一打印
 */
public interface Print {
    /**
     * 设置打印浓度
     */
    void setPrintDensity(int density);
    /**
     * 设置打印速度
     */
    void setPrintSpeed(int speed);
    /**
     * 选择切刀模式并切纸
     * @param mode 切刀模式，取值范围：[0-2]
     *            0：全切，有切刀，走纸至切刀距离距离+5mm 全切纸
     *            1：切割，无切刀，全切纸
     *            2：全切，无切刀，走纸至切刀距离距离+5mm 全切
     */
    void setPrintCutter(CutterMode mode);
    /**
     * 选择ASCII字体
     */
    void selectAsciiCharFont(int font);
    /**
     * 选择CJK字体
     */
    void selectCjkCharFont(int font);
    /**
     * 选择其他字体
     */
    void selectOtherCharFont(int font);
    /**
     * 设置编码模式
     * 设置后，所有接口打印的字符均使用该编码翻码，手动换成字节编码 appendRawData 不受影响
     * 打印内容格式错误，编码不一致问题请自检。常见的是编辑器保存读入字符集和该接口编码集一致问题而导致的。
     */
    void setEncodeMode(EncodeType encodeType);
    /**
     * 恢复出厂默认设置，并清空事务缓存区的数据
     */
    void restoreDefaultSettings();
    /**
     * 获取打印机状态
     *
     * @param callback 查询结果回调{@link StatusCallback}
     */
    void getDeviceState(StatusCallback callback);
    /**
     * 获取打印机SN
     *
     * @param callback 查询结果回调{@link PropCallback}
     */
    void getDeviceSN(PropCallback callback);
    /**
     * 获取打印机型号
     *
     * @param callback 查询结果回调{@link PropCallback}
     */
    void getDeviceModel(PropCallback callback);

    /**
     * 清空事务缓存区的数据
     */
    void clearTransBuffer();
    /**
     * 提交事务缓存区内容并打印，打印完成并清空缓存区
     * 调用后打印缓存中数据，执行完毕后再返回
     *
     * @param callback 结果回调{@link ResultCallback}
     */
    void commitTransBuffer(ResultCallback callback);

    /**
     * 向打印机写入原始数据
     * 只支持以 LF 和 CR 为行结束符。
     *
     * @param data 原始数据。注：打印数据请转成 GBK 字节数据
     */
    void appendRawData(byte[] data);
    /**
     * 初始化打印机，清除打印机临时存储的数据
     *
     * - 恢复默认字符打印模式
     * - 恢复默认打印宽度
     * - 设置居左
     * - 恢复默认行间距
     * - 关闭黑白反显
     * - 取消下划线
     * - 取消加粗
     * - 关闭倒置打印
     * - 恢复字符默认大小
     */
    void initStyle();
    /**
     * 设置打印宽度
     * @param width 宽度，单位 dpi
     */
    void setPrintWidth(int width);
    /**
     * 设置左边距
     * @param space 间变距，单位 dpi
     */
    void setLeftSpace(int space);
    /**
     * 恢复默认行间距
     */
    void restoreDefaultLineSpacing();
    /**
     * 设置行间距
     *
     * @param space 间距，单位 dpi
     */
    void setLineSpacing(int space);
    /**
     * 开启/关闭黑白反显
     */
    void setBlackWhiteReverseMode(boolean on);
    /**
     * 设置字下划线模式,默认设置： ON_THICK
     */
    void setUnderlineMode(UnderlineStyle style);
    /**
     * 开启/关闭字符加粗模式
     */
    void setBoldMode(boolean on);
    /**
     * 开启/关闭 字倒置模式
     */
    void setUpsideDownMode(boolean on);
    /**
     * 设置字符放大倍数
     *
     * widthScale, heightScale 取值范围：[1-8]
     */
    void setCharacterSize(int widthScale, int heightScale);
    /**
     * 设置ASCII字符放大倍数
     */
    void setAsciiSize(int dot);
    /**
     * 设置CJK字符放大倍数
     */
    void setCjkSize(int dot);
    /**
     * 设置其他字符放大倍数
     */
    void setOtherSize(int dot);
    /**
     * 追加内容
     * 文本过长时打印机自动换行。
     */
    void appendText(String data);
    /**
     * 实时打印一行文本
     * 在字符下方打印一行 0x0A
     * 文本过长时打印机自动换行。
     *
     * @param data 文本
     */
    void printText(String data);
    /**
     * 列格式化文本并添加到事务缓存区
     *
     * @param columnsText  列文本
     * @param columnsWidth 每列宽度
     * @param columnAlignment 每列对齐方式
     */
    void printColumnsText(String[] columnsText, int[] columnsWidth, AlignStyle[] columnAlignment);
    /**
     * 打印并走纸将缓冲区行多余的间距
     *
     * @param units 单位 dpi
     */
    void dotsFeed(int units);
    /**
     * 打印并走纸指定的行数
     * 所有的文字逾的点线都会作用，直到行结束
     *
     * @param lines 行数
     */
    void lineFeed(int lines);

    /**
     * 打印制表符
     *
     * @param tabStops 制表符数量
     */
    void horizontalTab(int tabStops);
    /**
     * 设置绝对打印位置
     *
     * @param units 单位 dpi
     */
    void setAbsolutePrintPosition(int units);
    /**
     * 设置相对打印位置
     * 以当前位置为基准向右或向左移动，因为使用对齐会改变位置，注意配合。
     *
     * @param units 单位 dpi
     */
    void setRelativePrintPosition(int units);
    /**
     * 设置对齐模式。
     * 所有的文字逾的点线都会作用，直到行结束
     *
     */
    void setAlignment(AlignStyle align);
    /**
     * 打印图片
     *
     * @param image  图片对象
     * @param algorithm 二值化算法
     */
    void printImage(Bitmap image, ImageAlgorithm algorithm);
    /**
     * 打印条码
     *
     * @param content  ASCII字符打印项目内容
     * @param type 条码类型
     * @param width  条码模块宽度，取值范围：[2,6]
     * @param height 条码高度，取值范围：[1,255]
     * @param hriStyle 条码 HRI(Human Readable Interpretation) 字符打印位置
     */
    void printBarcode(String content, BarcodeType type, int width, int height, HriStyle hriStyle);
    /**
     * 打印二维码
     *
     * @param content 内容
     * @param moduleSize 二维码模块大小
     * @param level    二维码等级{@link ErrorLevel}
     */
    void printQrcode(String content, int moduleSize, ErrorLevel level);
    /**
     * 走纸并切刀
     */
    void cutPaper(boolean needFeed);
    /**
     * 走纸并切刀
     */
    void postCutPaper(boolean needFeed, int units);
    /**
     * 打开钱箱
     */
    void openCashBox();
}
