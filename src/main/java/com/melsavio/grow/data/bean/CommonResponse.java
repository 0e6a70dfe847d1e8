/*
 * Holds an integer id and a success flag, both public and unvalidated.
 */
package com.melsavio.grow.data.bean;

/**
 * 添加/撤销/编辑某个目标的响应返回结果
 */
public class CommonResponse {
   public int id;
   public boolean success;
}
