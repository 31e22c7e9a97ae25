// Stand-in for the X5 web engine's IEmbeddedWidget: the same-layer widget handle the engine gives
// each embedded-widget client. Callers only pass it along, so it has no members.
package com.tencent.smtt.export.external.embeddedwidget.interfaces

interface IEmbeddedWidget
