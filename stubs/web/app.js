// Placeholder for the maker's app.js.
