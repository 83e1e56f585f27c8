/*
 * Carries one user's profile fields as a Serializable value, filled either through the full
 * constructor or field by field through the setters. The getters and setters store and return
 * values as given, with no checks or conversions.
 */
package com.talvetix.android.im;

import java.io.Serializable;
import java.util.Date;

public class UserBaseInfo implements Serializable {

    /**
     * uid starts at 0 when the no-argument constructor is used.
     */
    private long uid = 0L;

    private String nick;

    private String icon;

    private String region;

    private String city;

    /**
     * sex and level are plain ints, and no range is applied to them here.
     */
    private int sex;

    private int age;

    private String sign;

    /**
     * Held as a Date object, and getBtday returns that same object, so changing it through the
     * returned reference changes this profile.
     */
    private Date btday;

    private String showing;

    private String games;

    private String social;

    private int level;

    private String constellation;

    /**
     * token is an ordinary non-transient field, so it is written out along with the rest of the
     * object when serialized.
     */
    private String token;

    /**
     * Leaves uid at 0 and every other field at null or 0, ready to be filled through the setters.
     */
    public UserBaseInfo() {

    }
    /**
     * The argument order differs from the field order, with token placed before constellation at
     * the end. Both are Strings, so passing them in swapped order still compiles.
     */
    public UserBaseInfo(long uid, String nick, String icon, String region, String city, int sex, int age, String sign, Date btday, String showing, String games, String social, int level, String token, String constellation) {
        this.uid = uid;
        this.nick = nick;
        this.icon = icon;
        this.region = region;
        this.city = city;
        this.sex = sex;
        this.age = age;
        this.sign = sign;
        this.btday = btday;
        this.showing = showing;
        this.games = games;
        this.social = social;
        this.level = level;
        this.token = token;
        this.constellation = constellation;
    }

    public int getAge() {
        return age;
    }

    public Date getBtday() {
        return btday;
    }

    public String getCity() {
        return city;
    }

    public String getConstellation() {
        return constellation;
    }

    public String getGames() {
        return games;
    }

    public String getIcon() {
        return icon;
    }

    public int getLevel() {
        return level;
    }

    public String getNick() {
        return nick;
    }

    public String getRegion() {
        return region;
    }

    public int getSex() {
        return sex;
    }

    public String getShowing() {
        return showing;
    }

    public String getSign() {
        return sign;
    }

    public String getSocial() {
        return social;
    }

    public String getToken() {
        return token;
    }

    public long getUid() {
        return uid;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setBtday(Date btday) {
        this.btday = btday;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setConstellation(String constellation) {
        this.constellation = constellation;
    }

    public void setGames(String games) {
        this.games = games;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setShowing(String showing) {
        this.showing = showing;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setSocial(String social) {
        this.social = social;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }
}
