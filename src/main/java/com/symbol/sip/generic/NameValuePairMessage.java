package com.symbol.sip.generic;

import com.symbol.sip.generic.exceptions.SyntaxParseException;
import com.symbol.sip.interfaces.NameValuePairInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Keeps pairs in message order while allowing repeated names. Every mutator updates both _pairs
 * and _names, so each name appears in _names exactly as often as its list in _pairs has entries.
 */
public class NameValuePairMessage {

    /**
     * hash of name - value pairs
     *
     * @see NameValuePairInterface
     *
     */
    private HashMap<String,ArrayList<NameValuePairInterface>> _pairs;

    /**
     * an ordered list of pair names
     */
    private ArrayList<String> _names;

    /**
     * default constructor
     */
    public NameValuePairMessage() {
        // _pairs gives access by name and occurrence. _names holds one entry per pair in arrival
        // order, duplicates included. allPairs and toString follow _names.
        _pairs = new HashMap<String,ArrayList<NameValuePairInterface>>();
        _names = new ArrayList<String>();
    }

    /**
     * constructor
     *
     * @param messageString
     *            Name Value Pair message created from a string
     * @throws Exception unable to parse the message string
     */
    public NameValuePairMessage(String messageString) throws Exception {
        this();
        setMessage(messageString);
    }

    /**
     * constructor
     *
     * @param messageByteStream
     *            Name Value Pair message created from a byte stream
     * @throws SyntaxParseException unable to parse the message bytes
     */
    public NameValuePairMessage(byte[] messageByteStream)
            throws SyntaxParseException {
        this();
        setMessage(messageByteStream);
    }

    /**
     * gets the message section delimeter
     *
     * @return the default delimeter
     */
    public String delimeter() {
        // setMessage passes this to split as a regular expression; the escaped form matches a
        // carriage return followed by a line feed.
        return "\\r\\n";
    }

    /**
     * gets the delimeter used between pairs used when printed
     *
     * @return the default printable delimeter
     */
    public String printDelimeter() {
        // A literal CR LF, appended after every pair in toString, including the last one.
        return "\r\n";
    }

    /**
     * check to see if the message has a pair with @pairName
     *
     * @param pairName name of pair to look for
     * @return true if a pair with that name is found, else false if not found
     */
    public boolean hasPair(String pairName) {
        return _pairs.containsKey(pairName);
    }

    /**
     * gets all name value pairs
     *
     * @return list of all pairs in the message
     */
    public ArrayList<NameValuePairInterface> allPairs() {
        ArrayList<NameValuePairInterface> result = new ArrayList<NameValuePairInterface>();
        HashMap<String,Integer> tmp = new HashMap<String,Integer>();

        // Rebuilds message order: each name in _names takes the next unused occurrence from its
        // list. Example: names [A, B, A] give A#1, B#1, A#2.
        for (String name : _names) {
            if (!tmp.containsKey(name)) {
                tmp.put(name, 0);
            }
            int index = tmp.get(name);
            result.add(_pairs.get(name).get(index));
            tmp.put(name, index + 1);
        }

        return result;
    }

    /**
     * totalPairs
     *
     * @return total count of all name value pairs in the message
     */
    public int totalPairs() {
        return _names.size();
    }

    /**
     * gets the count of how many times @pairName occurs
     *
     * @param pairName
     *            name of the pair to count
     * @return count of how many times @pairName occurs
     */
    public int totalPairs(String pairName) {
        ArrayList<NameValuePairInterface> pairs = _pairs.get(pairName);
        return (pairs == null) ? 0 : pairs.size();
    }

    /**
     * gets the @occurance of the pair with name = @pairName
     *
     * @param pairName
     *            name of pair to look for
     * @param occurance
     *            the specific occurance of the pair to get e.g. 1 or 2 etc...
     * @return the pair object else null if not found
     */
    public NameValuePairInterface pair(String pairName, int occurance) {
        ArrayList<NameValuePairInterface> pairs = _pairs.get(pairName);
        // Occurrence is 1-based. An unknown name gives null, but 0 or a number above the count
        // throws IndexOutOfBoundsException from the list.
        return (pairs != null) ? pairs.get(occurance - 1) : null;
    }

    /**
     * gets the first instance of the pair with name = @pairName
     *
     * @param pairName
     *            name of pair to find
     * @return the pair object else null if not found
     */
    public NameValuePairInterface pair(String pairName) {
        return pair(pairName, 1);
    }

    /**
     * gets all pairs with @pairName
     *
     * @param pairName
     *            name of pair to get from
     * @return list of all pairs named @pairName else empty list
     */
    public ArrayList<NameValuePairInterface> pairs(String pairName) {
        // For a known name this is the stored list itself, so changes to it reach the message
        // without updating _names. Only the empty fallback is a fresh list.
        ArrayList<NameValuePairInterface> result = _pairs.get(pairName);
        if (result == null) {
            result = new ArrayList<NameValuePairInterface>();
        }
        return result;
    }

    /**
     * gets distinct list of pair names
     *
     * @return set of unique pair names
     */
    public HashSet<String> pairNames() {
        // A set loses order and duplicate counts; use allPairs when order matters.
        return new HashSet<String>(_names);
    }

    /**
     * gets the value of pair @pairName, @occurance number
     *
     * @param pairName
     *            name of pair to look for
     * @param occurance
     *            the specific occurance of the pair to get e.g. 1 or 2 etc...
     * @return pair's value as a String.
     */
    public String pairValue(String pairName, int occurance) {
        NameValuePairInterface pair = pair(pairName, occurance);
        return (pair != null) ? pair.value() : null;
    }

    /**
     * gets value of first instance of pairName
     *
     * @param pairName
     *            name of pair to look for
     * @return the value of the first instance of the pair
     */
    public String pairValue(String pairName) {
        return pairValue(pairName, 1);
    }

    /**
     * gets list of values for all pair.names == @pairName
     *
     * @param pairName
     *            name of pair to look for
     * @return value list as an array list
     */
    public ArrayList<String> pairValues(String pairName) {
        ArrayList<String> result = new ArrayList<String>();
        ArrayList<NameValuePairInterface> np = _pairs.get(pairName);
        if (np != null) {
            for (NameValuePairInterface pair : np) {
                result.add(pair.value());
            }
        }
        return result;
    }

    /**
     * gets the pair in the top of the list
     *
     * @param pairName
     *            name of the pair
     * @return first pair in the list
     */
    public NameValuePairInterface topPair(String pairName) {
        return pair(pairName);
    }

    /**
     * gets the pair at the end of the list
     *
     * @param pairName
     *            name of the pair to get
     * @return last pair in the list
     */
    public NameValuePairInterface bottomPair(String pairName) {
        // An unknown name gives a count of 0, but pair returns null before that index is used.
        return pair(pairName, totalPairs(pairName));
    }

    /**
     * appends new pair object to end of current
     *
     * @param newPair
     *            new pair to add to list
     */
    public void appendPair(NameValuePairInterface newPair) {
        // A null pair is ignored. Otherwise the name goes to the end of _names and the pair to the
        // end of its list, making it the last occurrence.
        if (newPair != null) {
            String pairName = newPair.name();

            _names.add(pairName);

            ArrayList<NameValuePairInterface> pairs = _pairs.get(pairName);

            if (pairs == null) {
                pairs = new ArrayList<NameValuePairInterface>();
                _pairs.put(pairName, pairs);
            }

            pairs.add(newPair);
        }
    }

    /**
     * appends a new pair to current
     *
     * @param name
     *            name of new pair
     * @param value
     *            value of new pair
     * @return the new pair that was added
     */
    public NameValuePairInterface appendPair(String name, String value)
            throws SyntaxParseException {
        NameValuePairInterface obj = nameValuePairInstance(name, value);
        appendPair(obj);
        return obj;
    }

    /**
     * appends a new pair to current
     *
     * @param nameValueString
     *            a string in the form of pair.name + pair.separator +
     *            pair.value
     * @return the new pair that was added
     */
    public NameValuePairInterface appendPair(String nameValueString)
            throws SyntaxParseException {
        NameValuePairInterface obj = nameValuePairInstance(nameValueString);
        appendPair(obj);
        return obj;
    }

    /**
     * appends a list of new pairs to current pair list
     *
     * @param newPairs
     *            pairs that should be appended to current list
     */
    public void appendPairs(Collection<NameValuePairInterface> newPairs) {
        for (NameValuePairInterface pair : newPairs) {
            appendPair(pair);
        }
    }

    /**
     * inserts new pair object before current pair list
     *
     * @param newPair
     *            new pair to add to list
     */
    public void insertPair(NameValuePairInterface newPair) {
        if (newPair != null) {
            String pairName = newPair.name();

            // Prepending to both structures makes the new pair first in the message and occurrence
            // 1 of its name. Existing occurrences shift up by one.
            _names.add(0, pairName);

            ArrayList<NameValuePairInterface> pairs = _pairs.get(pairName);

            if (pairs == null) {
                pairs = new ArrayList<NameValuePairInterface>();
                _pairs.put(pairName, pairs);
            }

            pairs.add(0, newPair);
        }
    }

    /**
     * inserts a new pair before current pair list
     *
     * @param name
     *            name of new pair
     * @param value
     *            value of new pair
     * @return the new pair that was added
     */
    public NameValuePairInterface insertPair(String name, String value)
            throws SyntaxParseException {
        NameValuePairInterface obj = nameValuePairInstance(name, value);
        insertPair(obj);
        return obj;
    }

    /**
     * inserts a new pair before current pair list
     *
     * @param nameValueString
     *            name value pair string. in the form of: pair.name +
     *            pair.separator + pair.value
     * @return the new pair that was added
     */
    public NameValuePairInterface insertPair(String nameValueString)
            throws SyntaxParseException {
        NameValuePairInterface obj = nameValuePairInstance(nameValueString);
        insertPair(obj);
        return obj;
    }

    /**
     * deletes pair from message
     *
     * @param pairName
     *            name of pair to delete
     * @param occurance
     *            instance number of the pair (e.g. 1 = first or 2= second
     *            etc...) to delete, 0 deletes all pairs with that name
     */
    public void deletePair(String pairName, int occurance) {
        ArrayList<NameValuePairInterface> pairs = _pairs.get(pairName);
        if (pairs != null) {
            // A nonzero occurance must lie between 1 and the name's count. Otherwise index ends at
            // _names.size(), and remove throws before either structure changes.
            if (occurance != 0) {
                int i = 0;
                int index = 0;
                // Finds the position in _names of the nth entry with this name. Example: names [A,
                // B, A] with occurrence 2 give index 2.
                for (String name : _names) {
                    if (name.equals(pairName)) {
                        i++;
                        if (i == occurance) {
                            break;
                        }
                    }
                    index++;
                }

                _names.remove(index);
                // When only one pair is left, the whole key is dropped, so hasPair turns false
                // instead of mapping to an empty list.
                if (pairs.size() == 1) {
                    _pairs.remove(pairName);
                } else {
                    pairs.remove(occurance - 1);
                }
            } else {
                _pairs.remove(pairName);

                // removeAll drops every entry with this name from _names, not just the first.
                HashSet<String> tmpSet = new HashSet<String>();
                tmpSet.add(pairName);
                _names.removeAll(tmpSet);
            }
        }
    }

    /**
     *
     * deletes all pairs named @pairName
     *
     * @param pairName
     *            name of pair to delete
     */
    public void deletePair(String pairName) {
        deletePair(pairName, 0);
    }

    /**
     * deletes first pair found in message with name = @pairName
     *
     * @param pairName
     *            name of pair to delete
     */
    public void deleteTopPair(String pairName) {
        deletePair(pairName, 1);
    }

    /**
     * deletes last pair found with name = @pairName
     *
     * @param pairName
     *            name of pair to delete
     */
    public void deleteBottomPair(String pairName) {
        // An unknown name gives a count of 0, which would mean delete-all, but the missing key
        // makes the call do nothing.
        deletePair(pairName, totalPairs(pairName));
    }

    /**
     * sets new value on pair properties @pairName, @occurance
     *
     * @param pairName
     *            name of the pair whos properties are being set
     * @param newValue
     *            value of the pair
     * @param occurance
     *            the instance to add the pair at. e.g. 1 = first pair, 2 =
     *            second pair etc...
     * @return pair modified
     */
    public NameValuePairInterface setPair(String pairName, String newValue,
            int occurance) throws SyntaxParseException {
        NameValuePairInterface pair = nameValuePairInstance(pairName, newValue);
        setPair(pair, occurance);
        return pair;
    }

    /**
     * replaces the pair at the given occurance, or appends it if no pair
     * with that name exists yet.
     *
     * @param newPair
     *            new pair.
     * @param occurance
     *            will be pair[occurance - 1]
     */
    public void setPair(NameValuePairInterface newPair, int occurance) {
        // The lookup uses newPair's own name, so a null newPair throws NullPointerException. A
        // replace leaves _names untouched because the name is unchanged.
        ArrayList<NameValuePairInterface> pairs = _pairs.get(newPair.name());
        if (pairs == null) {
            // With no existing pair of this name, occurance is ignored and the pair is appended.
            appendPair(newPair);
        } else {
            // An occurrence beyond the current count throws rather than appending.
            pairs.set(occurance - 1, newPair);
        }
    }

    /**
     * sets pair properties of modifiable pair and adds to list of pairs at
     * occurance = 1
     *
     * @param newPair
     *            NV pair created outside of this message, or a modified
     *            instance from this message
     */
    public void setPair(NameValuePairInterface newPair) {
        setPair(newPair, 1);
    }

    /**
     * sets pair properties and adds new pair at occurance = 1
     *
     * @param pairName
     *            name of the pair whos properties are being set
     * @param newValue
     *            value of the pair
     * @return pair modified
     */
    public NameValuePairInterface setPair(String pairName, String newValue)
            throws SyntaxParseException {
        return setPair(pairName, newValue, 1);
    }

    /**
     * get new pair using current objects message configuration
     *
     * @param name
     *            new pair's name value
     * @param value
     *            new pair's value
     * @return a new pair
     */
    public NameValuePairInterface nameValuePairInstance(String name,
            String value) throws SyntaxParseException {
        return new NameValuePair(name, value);
    }

    /**
     * gets new pair using current objects message configuration
     *
     * @param nameValueString
     *            new pair's name value
     * @return a new pair
     */
    public NameValuePairInterface nameValuePairInstance(String nameValueString)
            throws SyntaxParseException {
        return new NameValuePair(nameValueString);
    }

    /**
     * parses the message body.
     *
     * @param messageString
     *            message body string
     * @throws SyntaxParseException
     *             unable to parse string
     */
    public void setMessage(String messageString) throws SyntaxParseException {
        // Clearing first makes this a full replacement. If a line fails to parse, the pairs parsed
        // so far stay in place and the previous content is already gone.
        _pairs.clear();
        _names.clear();

        // split drops trailing empty strings, so a final CR LF adds no empty line. An empty
        // message still yields one empty element, which is passed to appendPair.
        String[] delimValues = messageString.split(delimeter());
        for (String nameValuePairLine : delimValues) {
            appendPair(nameValuePairLine);
        }
    }

    /**
     * parses the message body
     *
     * @param messageByteStream
     *            message body as a byte array
     * @throws SyntaxParseException
     *             unable to parse string
     */
    public void setMessage(byte[] messageByteStream)
            throws SyntaxParseException {
        // Decodes with the platform default charset.
        setMessage(new String(messageByteStream));
    }

    /**
     * gets the message body as a string
     *
     * @return message body
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();

        // Each pair is printed with its own toString and followed by CR LF. An empty message gives
        // an empty string.
        for (NameValuePairInterface pair : allPairs()) {
            result.append(pair + printDelimeter());
        }

        return result.toString();
    }

}
