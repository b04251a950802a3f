package com.symbol.sip.interfaces;

/**
 * Pairs can be changed in place. NameValuePairMessage files a pair under the name it had when
 * added, so a later setName leaves it under the old key. toString uses separator, which parse
 * splits on; printSeparator is only for printed listings. parse may throw any Exception.
 */
public interface NameValuePairInterface {

    /**
     * name of pair
     * @return name
     */
    public String name();

    /**
     * parse a new object from this string
     *
     * @param nameValueString string that represents a name-value pair
     * @throws Exception the provided string does not match the object's configured pair format and therefore cannot be parsed
     */
    public void parse(String nameValueString) throws Exception;

    /**
     * separator between name and value
     * @return separator e.g. =, ?, space etc.
     */
    public String separator();

    /**
     * separator to use when printing string, to support partial param listings etc...
     * @return printing separator e.g. ; vs ?
     */
    public String printSeparator();

    /**
     * set the name of the pair, replaces existing name without replacing pair object
     * @param name new name to use
     */
    public void setName(String name);

    /**
     * set the custom pair value, replaces existing value without replacing this pair object
     * @param value new value
     */
    public void setValue(String value);

    /**
     * sets the separator used to split name and value during parsing
     * @param separator new parser separator e.g. =, ?, space etc.
     */
    public void setSeparator(String separator);

    /**
     * sets the string separator used when printing multiple pair objects together
     * @param printSeparator new separator to use when printing
     */
    public void setPrintSeparator(String printSeparator);

    /**
     * pair name and value in parser format
     * @return string version of name value pairs with the parser's configured separator
     */
    public String toString();

    /**
     * gets the value of the pair
     * @return value
     */
    public String value();
}
