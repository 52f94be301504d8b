/*
 * Parses an ampersand-separated query string into token and client fields. Most values pass
 * through decodeValue, which decrypts values whose first dot segment contains "enc" and rejects
 * plain values that hold line breaks. When bwjwt arrives, the second dot segment of its value is
 * decoded as JSON and the "sub" claim becomes the user id. Only bwjwt and userId have getters.
 */
package com.belrito.android.common.feature;

import com.belrito.android.xsilibrary.security.TokenUtils;

import java.io.Serializable;
import java.net.URLDecoder;

import org.json.JSONObject;

public class AuthCredentials implements Serializable
{
  private String ciorgid;
  private String bwjwt;
  private String ucaasauthtoken;
  private String ucaasrefreshtoken;
  private String cirefreshtoken;
  private String ciaccesstoken;
  private String ciurl;
  private String clientid;
  private String clientsecret;
  private String userId;
  
  /**
   * Keys match case-insensitively, a repeated key overwrites the earlier value, and unknown keys
   * are ignored. Any exception from decoding or JWT parsing fails the whole constructor.
   */
  public AuthCredentials(String query) throws Exception
  {
    String[] urlParameters = query.split("&");
    
    for (String parameter : urlParameters) 
    {
      // Only the key is URL-decoded. A parameter with no '=' or a leading '=' (index 0) keeps its
      // raw text as the key: "=x" gives key "=x" and no value.
      int index = parameter.indexOf("=");
      
      String key = null;
      
      if (index > 0) 
      {
        key = URLDecoder.decode(parameter.substring(0, index),"UTF-8");        
      }
      else 
      {
        key = parameter;
      }
      
      String value = null;
      
      // The value stays null for "key" or "key=". A recognised key that goes through decodeValue
      // then throws, because decodeValue splits the value.
      if ((index > 0) && (parameter.length() > index + 1)) 
      {
        value = parameter.substring(index + 1);
      }
      
      if ("ciorgid".equalsIgnoreCase(key)) 
      {
        ciorgid = decodeValue(value);
      }
      else if ("bwjwt".equalsIgnoreCase(key)) 
      {
        bwjwt = decodeValue(value);
        // Parses the result of decodeValue, so an encrypted bwjwt is decrypted before its claims
        // are read.
        userId = parseUserId(bwjwt);
      }
      else if ("ucaasauthtoken".equalsIgnoreCase(key)) 
      {
        ucaasauthtoken = decodeValue(value);
      }
      else if ("ucaasrefreshtoken".equalsIgnoreCase(key)) 
      {
        ucaasrefreshtoken = decodeValue(value);
      }
      else if ("cirefreshtoken".equalsIgnoreCase(key)) 
      {
        cirefreshtoken = decodeValue(value);
      }
      else if ("ciaccesstoken".equalsIgnoreCase(key)) 
      {
        ciaccesstoken = decodeValue(value);
      }
      else if ("ciurl".equalsIgnoreCase(key)) 
      {
        // ciurl, clientid and clientsecret are stored exactly as sent, without URL-decoding or
        // decodeValue.
        ciurl = value;
      }
      else if ("clientid".equalsIgnoreCase(key)) 
      {
        clientid = value;
      }
      else if ("clientsecret".equalsIgnoreCase(key)) 
      {
        clientsecret = value;
      }
    }
  }
  
  private String parseUserId(String jwt) throws Exception 
  {
    // Needs at least two dot-separated segments, and the second must decode to JSON with a string
    // "sub"; otherwise an exception propagates.
    String[] jwtTokens = jwt.split("\\.");
    byte[] payloadBytes = TokenUtils.decode(jwtTokens[1]);
    String payloadData = new String(payloadBytes, "UTF-8");
    JSONObject payload = new JSONObject(payloadData);
    return payload.getString("sub");
  }

  // Encrypted values are decrypted; plain values must not contain line breaks
  private String decodeValue(String value) throws Exception {
    String decodedValue = value;
    // Segment 0 is decoded as a header. When it contains "enc", segments 1 to 4 must exist and all
    // five are passed to decrypt.
    String[] tokens = value.split("\\.");
    byte[] headerBytes = TokenUtils.decode(tokens[0]);
    String header = new String(headerBytes, "UTF-8");
    if (header.contains("enc") == true)
    {
      decodedValue = TokenUtils.decrypt(tokens[0], tokens[1], tokens[2], tokens[3], tokens[4]);
    }
    else
    {
      // Values that are not encrypted are returned unchanged.
      if ((value.contains("\r") == true) || (value.contains("\n") == true))
      {
        throw new Exception();
      }
    }
    return decodedValue;
  }

  public String getBwjwt() 
  {
    return bwjwt;
  }
  
  public String getUserId()
  {
    return userId;
  }
}
