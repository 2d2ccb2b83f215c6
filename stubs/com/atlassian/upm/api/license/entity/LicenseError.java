// Stands in for the host plug-in manager's licence errors.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
