/*
 * Holds one shared, publicly assignable IWorkflowExtEngine reference for static access.
 */
package com.daldetec.workflow.ext;

public class EnginexHelper
{
  public static IWorkflowExtEngine enginex;
}
