/*
 * Mutable holder for one measurement request. Every public field starts null and is filled by
 * callers, and error reporting comes from AbstractDto.
 */
package jp.co.renrevia.integralcore.dtos;

import jp.co.renrevia.integralcore.interfaces.IntegralcoreFunction;

public class IntegralcoreMeasureDto extends AbstractDto {
    public String siteHash = null;
    public String iuid = null;
    public String packageName = null;
    /**
     * Boxed Integer rather than int, so an unset value stays null instead of reading as 0.
     */
    public Integer sdk = null;
    public Integer width = null;
    public Integer height = null;
    public String pageIdentify = null;
    public Boolean isWifiConntected = null;
    public String measureUrl = null;
    public Boolean isDebug = null;
    public String url = null;
    public String integralcoreSdkVersion = null;
    public Integer deviceType = null;
    public Integer osType = null;
    public Integer requestType = null;
    public Boolean isSdkCallback = null;
    public String language = null;
    public String customIdentify = null;
    /**
     * Latitude and longitude are kept as strings, not numbers, so any formatting is left to
     * whoever fills them.
     */
    public String latitude = null;
    public String longitude = null;
    public String ref = null;
    public String callingPackageName = null;
    public String callingClassName = null;
    /**
     * Optional hook taking and returning Object. It stays null unless a caller assigns it.
     */
    public IntegralcoreFunction<Object, Object> callback = null;
    public String uuid = null;
}
