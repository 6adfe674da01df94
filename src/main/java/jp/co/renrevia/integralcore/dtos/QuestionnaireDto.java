/*
 * Mutable holder for a questionnaire request. All fields start null, codes are boxed Integers so
 * an unset value is distinguishable from 0, and errors come from AbstractDto.
 */
package jp.co.renrevia.integralcore.dtos;

public class QuestionnaireDto extends AbstractDto {

    public String ish = null;
    public String siteUrl = null;
    public String userAgent = null;
    public String iuid = null;
    public String dmgrCheckSum = null;
    public Integer requestType = null;
    public String postDatetime = null;
    public String userCookieId = null;
    public String birthYyyymm01 = null;
    public String postCode = null;
    public String prefName = null;
    public String prefCode = null;
    public String cityName = null;
    public String cityCode = null;
    public Integer genderCode = null;
    public String siteName = null;
    public Integer statusCode = null;
    public String integralcoreSdkVersion = null;
    public String uuid = null;

}
