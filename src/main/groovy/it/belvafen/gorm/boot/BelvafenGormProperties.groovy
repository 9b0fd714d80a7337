/*
 * Binds settings under the belvafen.gorm prefix; flushOnSave stays false unless configured.
 */
package it.belvafen.gorm.boot

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties (prefix = "belvafen.gorm")
class BelvafenGormProperties {
    boolean flushOnSave = false
}
